/*
 * Starts MainActivity through the Robolectric lifecycle and checks the first screen: two tabs, the
 * drawer's six items, and both banner ads once ads have been consented to, with Device.reset run
 * after the test.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        Device.reset();
    }

    @Test
    public void startShowsTabsDrawerAndStartsAdsAfterConsent() {
        // setup() takes the activity through create, start and resume, so views and menus exist
        // before the lookups below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(0).getText().toString());
        assertEquals("Player", tabs.getTabAt(1).getText().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navView)).getMenu();
        for (int id : new int[]{R.id.nav_tab1, R.id.nav_tab2, R.id.nav_saved, R.id.nav_import_file, R.id.nav_settings, R.id.nav_about}) {
            assertNotNull(drawer.findItem(id));
        }
        // The ad checks come only after the interstitial field is non-null, which the test takes
        // as the sign that consent and ad loading have run.
        Device.idleUntil(() -> activity.interstitialAd != null);
        assertTrue(MainActivity.adsConsented);
        assertEquals("Ad", ((AdView) activity.findViewById(R.id.fragment_album_list_adview)).getText().toString());
        assertEquals("Ad", ((AdView) activity.findViewById(R.id.playerAdView)).getText().toString());
        // The pager still shows the Library tab, index 0, after start-up.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }
}

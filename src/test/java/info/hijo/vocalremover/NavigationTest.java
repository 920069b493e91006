/*
 * Drives MainActivity's navigation drawer and back handling on a fresh activity for each test. The
 * helpers open the drawer without animation, call onNavigationItemSelected directly, then settle
 * the main looper frame by frame so the drawer's close has finished before its state is asserted.
 * Started screens are read back from the activity's Robolectric shadow.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Jobs 11 and 12: the About dialog, the drawer's items and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity activity;
    private DrawerLayout drawer;
    private ViewPager pager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = activity.findViewById(R.id.drawerLayout);
        pager = activity.findViewById(R.id.viewPager);
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    /**
     * Requires onNavigationItemSelected to return true for the item and to close the drawer; the
     * check after settle fails if the item leaves it open.
     */
    private void select(int item) {
        openDrawer();
        assertTrue(activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navView)).getMenu().findItem(item)));
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private void openDrawer() {
        // animate is false, and the open state is checked only after settle has let layout run.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Lets the drawer's layout and animation run, a frame at a time as the screen draws them. */
    private void settle() {
        // 60 steps of 16 ms move the clock about 0.96 s; calling computeScroll after each step
        // advances the drawer's settling, which idling the looper alone leaves where it is.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private String nextStarted() {
        // Takes the next started intent off the shadow's queue, so each call consumes one start;
        // the test calls it once after each select that opens a screen.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aboutShowsDescriptionVersionCopyrightAndLicenceLink() {
        select(R.id.nav_about);
        TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String text = about.getText().toString();
        for (int id : new int[]{R.string.app_description, R.string.app_version, R.string.app_copyright, R.string.app_licence}) {
            assertTrue(text.contains(activity.getString(id)));
        }
        // Only the last URLSpan is compared, so the licence link must stay the final link in the
        // text, and an empty span array would throw here.
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(activity.getString(R.string.app_licence_url), links[links.length - 1].getURL());
    }

    @Test
    public void drawerItemsSwitchTabsAndOpenScreens() {
        select(R.id.nav_tab2);
        assertEquals(1, pager.getCurrentItem());
        select(R.id.nav_tab1);
        assertEquals(0, pager.getCurrentItem());
        select(R.id.nav_saved);
        assertEquals(SavedFilesActivity.class.getName(), nextStarted());
        select(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    @Test
    public void backClosesDrawerThenLeavesPlayerThenExitsOnSecondPress() {
        openDrawer();
        // The Player tab is selected while the drawer is open, so the first back press has two
        // things it could undo and must close only the drawer.
        pager.setCurrentItem(1);
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, pager.getCurrentItem());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // On the Library tab a press only shows the back_once toast; the next press, with no clock
        // advanced between the two, finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.back_once), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

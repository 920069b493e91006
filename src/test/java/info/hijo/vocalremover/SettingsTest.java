/*
 * Changes ListPreferences on a live SettingsActivity, with a MainActivity running beside it, and
 * checks where each choice lands: VocalRemover's static fields, a night mode restart of the main
 * screen, and the consent result sent back to MainActivity. choose applies a value the way a user
 * pick does, through the preference's change listener first. Both activities are built in setUp,
 * so every test starts with two running activities.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/**
 * Job 10: the settings screen's choices reach the main screen, the filter and the export.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> mainController;
    private ActivityController<SettingsActivity> settingsController;
    private MainActivity main;
    private SettingsActivity settings;
    private PreferenceFragmentCompat screen;

    @Before
    public void setUp() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        main = mainController.get();
        settings = settingsController.get();
        screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFrameLayout);
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    private void choose(String key, String value) {
        ListPreference preference = screen.findPreference(key);
        // setValue alone does not call the change listener, so the listener is called first and
        // the value stored only if it accepts.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void vocalOnlyAndBitrateReachFilterAndExport() {
        choose("vocal_only", "2");
        // Value 2 turns vocal-only on through VocalRemover.invertSelection, and value 1 clears it
        // again.
        assertTrue(VocalRemover.invertSelection);
        choose("vocal_only", "1");
        assertEquals(false, VocalRemover.invertSelection);
        choose("bitrate", "256");
        // The bitrate reaches VocalRemover only when loadBitrateSetting reads the preferences, so
        // it is called by hand; the stored 256 is in kbps.
        VocalRemover.loadBitrateSetting(main);
        assertEquals(256, VocalRemover.bitrateKbps);
    }

    @Test
    public void nightModeRestartsMainScreenInNightMode() {
        choose("night_mode", "2");
        // Choosing 2 finishes the main screen and starts it again with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        settingsController.pause().stop().destroy();
        mainController.pause().stop().destroy();
        // Activities that earlier tests left running would be recreated by the night mode change.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        // The restart intent is replayed on a new MainActivity, which must come up with the
        // default night mode at MODE_NIGHT_YES.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void consentItemClosesWithResult3AndMainOpensPrivacyForm() {
        NavigationView nav = main.findViewById(R.id.navView);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // Settings is opened for a result, and this request intent is later used to deliver that
        // result to the main screen.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        screen.findPreference("ads_consent_setting").performClick();
        assertTrue(settings.isFinishing());
        assertEquals(3, shadowOf(settings).getResultCode());
        // Result code 3 is meant to make the main screen open the privacy form; the single
        // UserMessagingPlatform log line is what the test checks for it.
        shadowOf(main).receiveResult(opened, 3, shadowOf(settings).getResultIntent());
        assertEquals(1, ShadowLog.getLogsForTag("UserMessagingPlatform").size());
    }
}

/*
 * Starts MainActivity from a launcher, file picker result, VIEW or SEND intent carrying one
 * content uri and checks that playback begins on that uri with the pager on item 1, or that an
 * unsupported type shows a dialog and plays nothing. Each test registers an mpeg decoder, places a
 * one-second stereo track behind the uri and waits on the captured AudioTrack bytes.
 * TimedExtractor is installed as a shadow for every test, and tearDown's reset clears the static
 * playback state.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/**
 * Jobs 7 and 8: audio that comes from the file picker or from another app plays in the Player tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
public class IncomingAudioTest {
    /**
     * A field initializer, so each run starts counting from an empty buffer.
     */
    private final ByteArrayOutputStream played = Device.listenToAudio();
    private final Uri uri = Uri.parse("content://test/shared");

    @Before
    public void setUp() {
        // Only audio/mpeg gets a decoder; unlistedTypeShowsUnsupportedMessage uses a type that has
        // none.
        Device.addDecoder("audio/mpeg");
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    private MainActivity start(Intent intent) {
        // setup runs create through resume; window focus is then given, as on a device.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private void assertPlaysInPlayerTab(MainActivity activity) {
        // Any audio written shows playback has started; then the uri and pager item 1, the Player
        // tab, are checked.
        Device.idleUntil(() -> Device.size(played) > 0);
        assertEquals(uri, VocalRemover.fileUri);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void importFilePlaysThePickedUri() {
        Device.addTrack(uri, "audio/mpeg", Device.stereo(1, 440, 1000), "Shared", "Friend");
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        NavigationView nav = activity.findViewById(R.id.navView);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_import_file));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // The result carries the picked uri as its data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertPlaysInPlayerTab(activity);
    }

    @Test
    public void viewIntentPlaysOnceAdLoadSettles() {
        Device.addTrack(uri, "audio/mpeg", Device.stereo(1, 440, 1000), "Shared", "Friend");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, uri));
        assertPlaysInPlayerTab(activity);
    }

    /** Consent that allows no ad requests; the form is dismissed once the activity is up, as on a device. */
    @Implements(ConsentInformation.class)
    public static class NoAdConsent {
        @Implementation
        public boolean canRequestAds() {
            // No ad requests are allowed in the test that installs this shadow.
            return false;
        }
    }

    @Implements(UserMessagingPlatform.class)
    public static class LaterForm {
        @Implementation
        public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
            // Posted, not called at once, so the dismissal runs on the main looper after startup,
            // when idleUntil idles it.
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        }
    }

    @Test
    @Config(shadows = {NoAdConsent.class, LaterForm.class}, instrumentedPackages = "com.google.android.ump")
    public void viewIntentPlaysWithoutAdConsent() {
        Device.addTrack(uri, "audio/mpeg", Device.stereo(1, 440, 1000), "Shared", "Friend");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, uri));
        assertPlaysInPlayerTab(activity);
        // The tab library must also end up loaded when no ad may be requested.
        assertEquals(true, FragmentTabLib.isLoaded);
    }

    @Test
    public void sendIntentPlaysItsStream() {
        Device.addTrack(uri, "audio/mpeg", Device.stereo(1, 440, 1000), "Shared", "Friend");
        // SEND carries the uri in EXTRA_STREAM, not as the intent data.
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertPlaysInPlayerTab(activity);
    }

    @Test
    public void unlistedTypeShowsUnsupportedMessage() {
        Device.addTrack(uri, "audio/x-unknown", Device.stereo(1, 440, 1000), "Shared", "Friend");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, uri));
        // The message is expected to be the unsupported text, a newline, then the mime type.
        Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.playback_unsupported) + "\naudio/x-unknown",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No bytes reach any AudioTrack.
        assertEquals(0, Device.size(played));
    }
}

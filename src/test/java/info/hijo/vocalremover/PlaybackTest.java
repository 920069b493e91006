/*
 * Plays tracks from a three-track library through MainActivity and checks the queue, the Player
 * tab and its controls. The TimedExtractor shadow gives the extractor sample times and seeking,
 * which the position text and the seek step depend on. Played audio is read from the buffer
 * Device.listenToAudio returns, and as a field it is new for each test instance. Tracks are
 * started by building a child view from the album list's adapter and clicking it.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.media.PlaybackQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/**
 * Jobs 3 and 4: a tapped track plays with the vocal filter in the Player tab, whose controls drive
 * the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
public class PlaybackTest {
    private MainActivity activity;
    private final ByteArrayOutputStream played = Device.listenToAudio();

    @After
    public void tearDown() {
        Device.reset();
    }

    private void startWithLibrary(double seconds) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        LibraryTest.twoAlbums();
        // Only the first song's length varies: playerShowsTrackAndDrivesPlayback passes 30 s so
        // pausing and seeking have room, and that shows on screen as 0:30.
        Device.addTrack(Device.songUri(1), "audio/mpeg", Device.stereo(seconds, 440, 1000), "First Song", "The Band");
        Device.addTrack(Device.songUri(2), "audio/mpeg", Device.stereo(1, 440, 1000), "Second Song", "The Band");
        // An audio/mp4 track, the type unlistedTypeShowsUnsupportedMessage expects to be refused.
        Device.addTrack(Device.songUri(3), "audio/mp4", Device.stereo(1, 440, 1000), "Leaves", "Other Artist");
        activity = LibraryTest.startLoaded();
        Device.idleUntil(() -> activity.interstitialAd != null);
    }

    private void tapTrack(int album, int track) {
        ExpandableListView list = activity.findViewById(R.id.albumList);
        // A fresh child view from the adapter is clicked directly, so this depends on the adapter
        // putting the click handling on the view itself.
        list.getExpandableListAdapter().getChildView(album, track, false, null, list).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int playIconShown() {
        // Compares the resource id the drawable was created from rather than the drawable objects,
        // which differ on each change.
        return shadowOf(((ImageView) activity.findViewById(R.id.playPauseButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappedTrackBecomesCurrentAndPlaysInPlayerTab() {
        startWithLibrary(1);
        // Group 1, child 0 is song 1 in Blue Album, as the asserts below show.
        tapTrack(1, 0);
        Device.idleUntil(() -> Device.size(played) > 0);
        assertEquals(1, PlaybackQueue.instance.currentSong.id);
        assertEquals("Blue Album", PlaybackQueue.instance.currentAlbum.album);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_save_as).isVisible());
    }

    @Test
    public void unlistedTypeShowsUnsupportedMessage() {
        startWithLibrary(1);
        // Group 0, child 0 is the audio/mp4 track: the message ends with that type after a
        // newline, nothing becomes current and nothing is played.
        tapTrack(0, 0);
        Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals(activity.getString(R.string.playback_unsupported) + "\naudio/mp4", message);
        assertEquals(null, PlaybackQueue.instance.currentSong);
        assertEquals(0, Device.size(played));
    }

    @Test
    public void playerShowsTrackAndDrivesPlayback() throws Exception {
        startWithLibrary(30);
        tapTrack(1, 0);
        Device.idleUntil(() -> Device.size(played) > 0 && !text(R.id.trackPosition).equals("0:00"));
        assertEquals("First Song", text(R.id.trackTitle));
        assertEquals("The Band", text(R.id.trackArtist));
        assertEquals("0:30", text(R.id.trackLength));

        activity.findViewById(R.id.playPauseButton).performClick();
        // Real sleeps rather than looper idling, so bytes written while paused by work outside the
        // main looper would show up as a change in size between the two reads.
        Thread.sleep(300);
        int pausedAt = Device.size(played);
        Thread.sleep(300);
        assertEquals(pausedAt, Device.size(played));
        // The play icon is expected only after the main looper idles, while the pause icon after
        // the next click is expected at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_play, playIconShown());
        activity.findViewById(R.id.playPauseButton).performClick();
        assertEquals(R.drawable.ic_pause, playIconShown());
        Device.idleUntil(() -> Device.size(played) > pausedAt);

        SeekBar seekBar = activity.findViewById(R.id.trackSeekBar);
        seekBar.setProgress(20000);
        // setProgress from code does not call onStopTrackingTouch, so the listener is called by
        // hand; 20000 ms becomes 20,000,000 µs, which TimedExtractor turns into a read position of
        // 20 × Device.RATE frames × 4 bytes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(20000000L, VocalRemover.seekPositionUs);
        Device.idleUntil(() -> text(R.id.trackPosition).startsWith("0:2"));

        // Lets the last 10 s of the 30 s track play out until the session stops and the play icon
        // returns.
        Device.idleUntil(() -> !VocalRemover.running && playIconShown() == R.drawable.ic_play);

        activity.findViewById(R.id.nextTrackButton).performClick();
        Device.idleUntil(() -> "Second Song".equals(text(R.id.trackTitle)));
        assertEquals(2, PlaybackQueue.instance.currentSong.id);
        activity.findViewById(R.id.nextTrackButton).performClick();
        // A second next on the album's last track leaves song 2 current; previous then returns to
        // song 1 without any idling.
        assertEquals(2, PlaybackQueue.instance.currentSong.id);
        activity.findViewById(R.id.previousTrackButton).performClick();
        assertEquals(1, PlaybackQueue.instance.currentSong.id);
    }
}

/*
 * Runs SavedFilesActivity over three three-byte .m4a files written into the external files
 * directory before the activity starts. ShadowMediaPlayer reports every source as 3000 ms long
 * with no preparation delay, so playback, completion and the time texts follow the main looper's
 * clock. Tests tap rows built by the list adapter, press the activity's buttons and toolbar
 * actions, and read the current player from a private field by reflection.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.media.PlaylistEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Job 9: the saved files are listed, played in order, shared and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
    private ActivityController<SavedFilesActivity> controller;
    private SavedFilesActivity activity;
    private Toolbar toolbar;

    @Before
    public void setUp() throws Exception {
        File dir = Device.context().getExternalFilesDir(null);
        for (String name : new String[]{"a.m4a", "b.m4a", "c.m4a"}) {
            Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
        }
        // MediaInfo(3000, 0) gives any data source a 3000 ms duration and a 0 ms preparation
        // delay, hence the 0:03 duration text checked later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(SavedFilesActivity.class).setup();
        activity = controller.get();
        toolbar = activity.findViewById(R.id.savedFileToolbar);
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    private PlaylistEntry entry(int index) {
        // List items are cast to PlaylistEntry, whose checked flag marks the selected file.
        return (PlaylistEntry) activity.files.get(index);
    }

    private void tap(int index) {
        ListView list = activity.findViewById(R.id.savedFileList);
        list.getAdapter().getView(index, null, list).performClick();
    }

    private MediaPlayer player() {
        // Reads the private field by name, so renaming mediaPlayer in the activity breaks this
        // helper.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    @Test
    public void listsTapPlaysAndMovesAlongTheList() {
        assertEquals(3, activity.files.size());
        // Share stays hidden until a file has been tapped.
        assertFalse(toolbar.getMenu().findItem(R.id.shareClipFileAction).isVisible());
        tap(0);
        assertTrue(player().isPlaying());
        assertTrue(entry(0).checked);
        assertTrue(toolbar.getMenu().findItem(R.id.shareClipFileAction).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.deleteClipFileAction).isVisible());
        ListView list = activity.findViewById(R.id.savedFileList);
        assertEquals(entry(0).title, ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        activity.playButton.performClick();
        assertFalse(player().isPlaying());
        shadowOf(activity.getMainLooper()).idle();
        // Pausing must keep row 0 checked in the list once the main looper has run.
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        activity.playButton.performClick();
        assertTrue(player().isPlaying());

        MediaPlayer first = player();
        activity.nextButton.performClick();
        assertTrue(entry(1).checked && !entry(0).checked);
        // Next releases the first player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        activity.previousButton.performClick();
        assertTrue(entry(0).checked);

        // 3.5 s passes the 3 s length of the first file, so its completion moves the selection to
        // the second.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(entry(1).checked);
        // Time texts carry a leading space: the duration reads " 0:03" and the position starts "
        // 0:".
        assertEquals(" 0:", activity.currentTimeText.getText().toString().substring(0, 3));
        assertEquals(" 0:03", activity.durationText.getText().toString());
    }

    @Test
    public void closingReleasesPlayerAndEndsProgressLoop() {
        tap(0);
        MediaPlayer playing = player();
        // Pausing, stopping and destroying the activity must release the player.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms more, getNextScheduledTaskTime returns Duration.ZERO, meaning nothing is
        // left on the main looper, so the progress updates stop with the activity.
        assertEquals(Duration.ZERO, shadowOf(activity.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void shareSendsContentUriWithReadGrant() {
        tap(1);
        toolbar.getMenu().performIdentifierAction(R.id.shareClipFileAction, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream uri joins the app's provider authority, the saved_files path and the entry's
        // title, so the title is the file name.
        assertEquals("content://info.hijo.vocalremover.provider/saved_files/" + entry(1).title, stream.toString());
        // The read grant lets the receiving app open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteAsksThenRemovesFile() {
        tap(2);
        File file = new File(entry(2).path);
        toolbar.getMenu().performIdentifierAction(R.id.deleteClipFileAction, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The file still exists while the confirmation dialog is open.
        assertTrue(file.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(2, activity.files.size());
        // With the selected file gone nothing is selected, so the delete action hides again.
        assertFalse(toolbar.getMenu().findItem(R.id.deleteClipFileAction).isVisible());
    }
}

/*
 * Exports the chosen track through MainActivity's Save as menu item and checks the written .m4a
 * file, the dialogs and the bitrate setting. addEncoder registers an AAC encoder whose codec
 * copies input to output, so the file holds the processed PCM as it was and its length and tone
 * levels can be measured directly. chooseTrack feeds a one-second test track in as an import
 * result and waits for its title; the dialog helpers always work on the latest AlertDialog.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

/**
 * Job 6: Save as exports the processed track to an .m4a file in the app's files directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
public class SaveAsTest {
    private MainActivity activity;
    /**
     * Set by the encoder's onConfigured, so it stays null until a save configures the encoder.
     */
    private MediaFormat encoderFormat;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    private void addEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Pass-through: the encoder's output bytes are its input PCM, which is why
                        // VocalFilterTest.level can measure the saved file.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        encoderFormat = format;
                    }
                }));
    }

    /** Picks a track the way Import file does and lets its metadata arrive. */
    private void chooseTrack(String artist) {
        Uri uri = Uri.parse("content://test/song");
        Device.addDecoder("audio/mpeg");
        Device.addTrack(uri, "audio/mpeg", Device.stereo(1, 440, 1000), "Song", artist);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        // Save as is opened only after VocalRemover.trackTitle holds the track's title, so the
        // metadata must have been read first.
        Device.idleUntil(() -> "Song".equals(VocalRemover.trackTitle));
    }

    private AlertDialog dialog() {
        Device.idleUntil(() -> true);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private EditText openSaveAs() {
        shadowOf(activity).clickMenuItem(R.id.action_save_as);
        return (EditText) shadowOf(dialog()).getView();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idleUntil(() -> true);
    }

    private void waitForDialog(int titleId) {
        String title = activity.getString(titleId);
        // Matches on the title because several dialogs follow one another; String.valueOf turns a
        // missing title into "null" rather than throwing.
        Device.idleUntil(() -> title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
    }

    @Test
    public void savesProcessedAudioAtBitrateThenOpensSavedFiles() throws Exception {
        // Written with commit so the value is stored before the save reads it; 192 kbps must reach
        // the encoder as 192000.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("bitrate", "192").commit();
        addEncoder();
        chooseTrack("A/B");
        EditText name = openSaveAs();
        // The artist A/B gives A_B.m4a: the slash is replaced in the suggested name.
        assertEquals("A_B.m4a", name.getText().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.save_completed_title);
        assertTrue(activity.progressDialog.getProgress() > 0);
        assertFalse(activity.progressDialog.isShowing());
        // The latest wake lock must no longer be held once the save has finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(192000, encoderFormat.getInteger(MediaFormat.KEY_BIT_RATE));
        byte[] saved = Files.readAllBytes(new File(activity.getExternalFilesDir(null), "A_B.m4a").toPath());
        // The 1000 Hz tone is still above 1000 in the file, so filtered audio, not silence, was
        // saved.
        assertTrue(VocalFilterTest.level(saved, 1000) > 1000);
        // 1 s gives 43 whole windows; all but the first three's overlap reach the file
        assertEquals((44100 / 1024 - 3) * 4096, saved.length);

        // The completed dialog's positive button opens the saved files screen.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SavedFilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveEndsWhenDecoderIsSlowToFinish() throws Exception {
        addEncoder();
        chooseTrack("Slow");
        // the decoder holds on to its empty end-of-stream buffer, so the last window is mixed before decoding ends
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            if (!in.hasRemaining()) {
                LockSupport.parkNanos(300_000_000L);
            }
            out.put(in);
        }));
        openSaveAs();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.save_completed_title);
        // The same size as the first test, (43 − 3) × 4096 = 163,840 bytes, so the slow end of
        // decoding loses no audio.
        assertEquals((44100 / 1024 - 3) * 4096, new File(activity.getExternalFilesDir(null), "Slow.m4a").length());
    }

    @Test
    public void existingNameAsksReplaceOrRename() throws Exception {
        addEncoder();
        chooseTrack("Band");
        File file = new File(activity.getExternalFilesDir(null), "take.m4a");
        Files.write(file.toPath(), new byte[]{1});
        // Typing take without an extension still meets take.m4a, so the extension is added before
        // the existence check.
        openSaveAs().setText("take");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.save_file_exists), shadowOf(dialog()).getMessage().toString());
        // Negative is rename: it reopens the name dialog holding the full name.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("take.m4a", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        // The first positive submits the same name and brings the question back; the second
        // chooses replace.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.save_completed_title);
        // A length over one byte shows the placeholder file was overwritten.
        assertTrue(file.length() > 1);
    }

    @Test
    public void noTrackEmptyNameAndFailedSave() {
        shadowOf(activity).clickMenuItem(R.id.action_save_as);
        assertEquals(activity.getString(R.string.save_file_no_track), shadowOf(dialog()).getMessage().toString());

        chooseTrack(null);
        EditText name = openSaveAs();
        // With no artist the suggested name falls back to song.m4a.
        assertEquals("song.m4a", name.getText().toString());
        name.setText("");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // An empty name writes nothing into the files directory.
        assertEquals(0, activity.getExternalFilesDir(null).list().length);

        // This test registers no AAC encoder, unlike the others, and the save of x is expected to
        // end with the m4a_save_file_failed message and the progress dialog closed.
        openSaveAs().setText("x");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Device.idleUntil(() -> String.valueOf(shadowOf(dialog()).getMessage()).startsWith(activity.getString(R.string.m4a_save_file_failed)));
        assertFalse(activity.progressDialog.isShowing());
    }
}

/*
 * Plays a two-second stereo test signal through VocalRemover, with the filter switch and strength
 * set from the Player tab's parameter list, then measures how much of the centre and side tones
 * reaches the played audio. play waits until the session has stopped, so the whole track is in the
 * buffer before level reads it, and SaveAsTest uses level to measure its saved file.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/**
 * Job 5: the session masks the stereo windows so that centre-panned sound goes (or stays alone),
 * set through the Player tab's parameter list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
public class VocalFilterTest {
    private static final double CENTRE_HZ = 440;
    private static final double SIDE_HZ = 1000;
    private final ByteArrayOutputStream played = Device.listenToAudio();
    private MainActivity activity;
    /**
     * An instance field, so each test gets a fresh signal;
     * limiterKeepsLouderRightChannelFromWrapping must replace it before calling play, which reads
     * it.
     */
    private byte[] signal = Device.stereo(2, CENTRE_HZ, SIDE_HZ);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    /** Plays the test signal with the filter as the Player tab sets it; gives the centre and side levels. */
    private double[] play(boolean filterOn, int strength) {
        ExpandableListView list = activity.findViewById(R.id.playbackParameterList);
        ExpandableListAdapter parameters = list.getExpandableListAdapter();
        ((SwitchCompat) parameters.getChildView(0, 0, false, null, list)).setChecked(filterOn);
        ((SeekBar) parameters.getChildView(0, 1, true, null, list)).setProgress(strength);
        Uri uri = Uri.parse("content://test/signal");
        Device.addDecoder("audio/mpeg");
        Device.addTrack(uri, "audio/mpeg", signal, "Signal", "Tones");
        VocalRemover.fileUri = uri;
        VocalRemover.useUri = true;
        VocalRemover.startPlayback(activity);
        Device.idleUntil(() -> Device.size(played) > 0);
        // Waiting for bytes first, then for running to clear, keeps a session that has not yet
        // started from passing the second wait.
        Device.idleUntil(() -> !VocalRemover.running);
        byte[] pcm = played.toByteArray();
        return new double[]{level(pcm, CENTRE_HZ), level(pcm, SIDE_HZ)};
    }

    /** Amplitude of one frequency in the left channel, past the limiter's fade-in. */
    static double level(byte[] pcm, double hz) {
        double sin = 0, cos = 0;
        // RATE is frames per second, so the window starts 0.6 s in and stops 0.2 s before the end;
        // each stereo frame is 4 bytes, hence pcm.length / 4.
        int from = Device.RATE * 6 / 10, to = pcm.length / 4 - Device.RATE / 5;
        for (int i = from; i < to; i++) {
            // A little-endian 16-bit left sample: the low byte is masked to 0..255 and the high
            // byte keeps its sign.
            short left = (short) ((pcm[i * 4] & 0xff) | (pcm[i * 4 + 1] << 8));
            sin += left * Math.sin(2 * Math.PI * hz * i / Device.RATE);
            cos += left * Math.cos(2 * Math.PI * hz * i / Device.RATE);
        }
        // A single-frequency correlation: a tone of amplitude A gives sums of magnitude about A ×
        // N / 2 over N samples, so a tone of amplitude 1000 returns about 1000.
        return 2 * Math.hypot(sin, cos) / (to - from);
    }

    @Test
    public void filterAtFullStrengthRemovesCentre() {
        double[] levels = play(true, 10);
        // Full strength must cut the centre tone below a twentieth of the side tone, about 26 dB.
        assertTrue(levels[0] * 20 < levels[1]);
        assertTrue(levels[1] > 1000);
    }

    @Test
    public void vocalOnlyKeepsCentre() {
        VocalRemover.invertSelection = true;
        double[] levels = play(true, 10);
        assertTrue(levels[1] * 2 < levels[0]);
    }

    @Test
    public void filterOffPassesBoth() {
        double[] levels = play(false, 10);
        assertTrue(levels[0] > 1000 && levels[1] > 1000);
        // Unfiltered, the two tones must match within 20 %.
        assertEquals(1, levels[0] / levels[1], 0.2);
    }

    @Test
    public void limiterKeepsLouderRightChannelFromWrapping() {
        // silence, then a loud tone that starts at its peak, louder on the right
        signal = new byte[Device.RATE * 4];
        // Frames from 0.6 s to 1 s hold the tone; the rest of the RATE * 4 bytes, one second of
        // stereo frames, stays silent.
        for (int i = Device.RATE * 6 / 10; i < Device.RATE; i++) {
            double tone = Math.cos(2 * Math.PI * CENTRE_HZ * i / Device.RATE);
            java.nio.ByteBuffer.wrap(signal, i * 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) (28000 * tone)).putShort((short) (32000 * tone));
        }
        play(false, 10);
        byte[] pcm = played.toByteArray();
        // both channels carry the same tone, so a sign that differs is a wrapped sample
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            short left = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            short right = (short) ((pcm[i + 2] & 0xff) | (pcm[i + 3] << 8));
            // left * right is computed as int, so even two full-scale samples cannot overflow the
            // product.
            assertTrue("wrapped at frame " + i / 4, left * right >= 0);
        }
    }

    @Test
    public void decodeFailureShowsPlaybackError() {
        // No track is added for this uri, so decoding must fail and show the playback_error
        // message.
        VocalRemover.fileUri = Uri.parse("content://test/missing");
        VocalRemover.useUri = true;
        VocalRemover.startPlayback(activity);
        Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.playback_error)));
    }
}

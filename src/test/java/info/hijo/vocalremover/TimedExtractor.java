package info.hijo.vocalremover;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's extractor with the sample times and seeking of a real one: Robolectric's shadow
 * leaves both at their defaults (always 0, no seek). Times follow the read position in 16-bit
 * stereo PCM frames.
 */
@Implements(MediaExtractor.class)
public class TimedExtractor extends ShadowMediaExtractor {
    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private int track() {
        return ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
    }

    @Implementation
    protected long getSampleTime() {
        return positions()[track()] / 4 * 1000000L / Device.RATE;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        positions()[track()] = (int) (timeUs * Device.RATE / 1000000L) * 4;
    }
}

/*
 * Shapes Robolectric's shadows into a device for the app: a fake MediaStore provider, pass-through
 * decoders, extractor tracks with metadata, and a capture of all AudioTrack output. Tests add
 * decoders, rows and tracks before starting MainActivity, wait with idleUntil while the app's own
 * threads run, and call reset afterwards, because VocalRemover, PlaybackQueue and MainActivity
 * keep state in static fields that would otherwise carry into the next test.
 */
package info.hijo.vocalremover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: plays the device (MediaStore rows, codecs, extractor tracks, metadata,
 * AudioTrack) through Robolectric's shadows.
 */
final class Device {
    /**
     * Every fake track and decoder uses this rate with two 16-bit channels, so one frame is 4
     * bytes.
     */
    static final int RATE = 44100;
    static final String PCM = "audio/raw";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lists a decoder for the type, which passes its input through as 16-bit stereo PCM. */
    static void addDecoder(String mime) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, RATE, 2);
        // The codec list entry lets the app's capability queries find a decoder for the type; the
        // ShadowMediaCodec entry below is what actually decodes.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + mime).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        // Input and output buffers are 4096 bytes, and each input buffer is copied unchanged to
        // the output.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        VocalRemover.supportedAudioTypes = null;
    }

    static MatrixCursor mediaStore() {
        // Column names are MediaStore's, in the order that rows added with addRow must follow.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "artist", "title", "_data", "_display_name", "duration",
                "album", "album_id", "mime_type"});
        // Registering under MediaStore's authority sends the app's content resolver queries to
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Only the external audio uri gets rows; any other query gets null. The same
                // cursor is returned each time, so rows the caller adds after this returns are
                // seen too.
                return uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? rows : null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return rows;
    }

    static Uri songUri(long id) {
        // E.g. id 1 gives the external audio uri with "/1" appended.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
    }

    /** A track of the given type and PCM behind the uri, with its metadata. */
    static void addTrack(Uri uri, String mime, byte[] pcm, String title, String artist) {
        // The extractor track and the metadata are keyed by the same DataSource, so both are found
        // from the one uri.
        DataSource source = DataSource.toDataSource(context(), uri);
        MediaFormat format = MediaFormat.createAudioFormat(mime, RATE, 2);
        ShadowMediaExtractor.addTrack(source, format, pcm);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        // Duration in milliseconds: bytes / 4 frames × 1000 / RATE; e.g. one second is 176,400
        // bytes, 44,100 frames, 1000 ms. Multiplying before dividing keeps the precision, and the
        // long literal keeps the product out of int overflow.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Long.toString(pcm.length / 4 * 1000L / RATE));
    }

    /** Stereo 16-bit PCM: the centre tone in both channels, the side tone in the left one only. */
    static byte[] stereo(double seconds, double centreHz, double sideHz) {
        // The frame count is truncated, e.g. 1 s gives 44,100 frames and 176,400 bytes.
        int frames = (int) (seconds * RATE);
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Each tone peaks at 6000, so the left channel's sum stays within ±12000, inside the
            // short range.
            double centre = 6000 * Math.sin(2 * Math.PI * centreHz * i / RATE);
            double side = 6000 * Math.sin(2 * Math.PI * sideHz * i / RATE);
            putShort(pcm, i * 4, centre + side);
            putShort(pcm, i * 4 + 2, centre);
        }
        return pcm;
    }

    private static void putShort(byte[] pcm, int at, double value) {
        // The cast truncates toward zero.
        short s = (short) value;
        // Low byte first: the PCM is little-endian.
        pcm[at] = (byte) s;
        pcm[at + 1] = (byte) (s >> 8);
    }

    /** Collects every byte written to any AudioTrack from now on; each write takes a little time, as on a device. */
    static ByteArrayOutputStream listenToAudio() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the thread that writes the track, so the buffer is locked against
        // size() on the thread that reads it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
            try {
                // A 2 ms pause per write keeps the writer from finishing at once.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return played;
    }

    static int size(ByteArrayOutputStream played) {
        // Same lock as the writer, so the count isn't read mid-write.
        synchronized (played) {
            return played.size();
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void idleUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling the main looper first runs anything the app posted to the UI thread before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms sleep leaves the app's background threads time to work between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops a session a test left running and clears the app's static state. */
    static void reset() {
        // Each field goes back to the value a fresh start expects, e.g. filter off and strength 5.
        VocalRemover.stopRequested = true;
        VocalRemover.stop();
        VocalRemover.running = false;
        VocalRemover.inBackground = false;
        VocalRemover.fileUri = null;
        VocalRemover.filePath = null;
        VocalRemover.useUri = false;
        VocalRemover.filterEnabled = false;
        VocalRemover.invertSelection = false;
        VocalRemover.strength = 5;
        VocalRemover.supportedAudioTypes = null;
        app.media.PlaybackQueue.instance = new app.media.PlaybackQueue();
        MainActivity.adsConsented = false;
        MainActivity.lastAdShownTime = new java.util.Date(0);
        // The default night mode is process-wide, so it is set back too.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Static helpers only.
     */
    private Device() {
    }
}

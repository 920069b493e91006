/*
 * Removes or isolates the sound that the left and right channels share, by running decoding,
 * spectral masking and output on separate threads joined by two bounded queues. decodeInput turns
 * the source into 16-bit stereo frames and cuts them into 4096-frame windows that advance by 1024
 * frames. Several processChunks workers window, mask and inverse-transform each one, then hand
 * them on strictly in decode order. mixAndWrite overlap-adds four windows at a time, limits the
 * level, and either plays the result through an AudioTrack or encodes it to AAC in an MP4 file.
 * All state is static, and startSession must run before any of the threads use the queues.
 */
package info.hijo.vocalremover;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.media.BitmapDecoder;
import app.media.FastFourierTransform;
import app.media.SpectrogramEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds no instance state, so only one session exists at a time; startSession stops any running
 * one before it rebuilds the queues and threads.
 */
public abstract class VocalRemover {
    private static final int FFT_LENGTH = 4096;
    /**
     * One quarter of a window, so each new window shares 3072 frames with the previous one and
     * every frame ends up in four windows.
     */
    private static final int HOP_LENGTH = FFT_LENGTH / 4;
    /**
     * Two channels times FFT_LENGTH, used by copyInterleaved to walk both channels in one loop.
     */
    private static final int INTERLEAVED_LENGTH = FFT_LENGTH * 2;
    /**
     * Two channels of 16-bit samples per stereo frame.
     */
    private static final int BYTES_PER_FRAME16 = 4;

    static ProcessCallback progressListener;

    static Uri fileUri;
    static String filePath;
    /**
     * hannWindow is rebuilt by every startSession and read by all worker threads.
     */
    static double[] hannWindow, scratchBuffer;
    static String trackTitle, trackArtist;
    static Bitmap albumArt;
    /**
     * Read by applySpectralMask on every window, so a change takes effect on the next window that
     * is processed.
     */
    static int strength = 5;
    static int cpuCount = 1;
    /**
     * These flags are polled by the threads rather than waited on, so setting one takes effect
     * within one loop round or sleep.
     */
    static boolean useUri, paused, running, filterEnabled, invertSelection, stopRequested;
    static ProgressListener playbackListener;
    static MessageListener errorListener;
    /**
     * Track length in microseconds, filled from the metadata duration in milliseconds times 1000.
     */
    static long durationUs;
    /**
     * While true, the listener callbacks from decoding and metadata loading are skipped.
     */
    static boolean inBackground;

    static ArrayList<String> supportedAudioTypes;

    /**
     * Raw-typed queues holding SpectrogramEntry objects: decoder to workers (capacity 16), then
     * workers to mixer (capacity 32).
     */
    private static ArrayBlockingQueue decodedQueue;
    private static ArrayBlockingQueue processedQueue;
    /**
     * decodedChunkCount numbers the windows as they are queued; emittedChunkCount is the index of
     * the next window allowed into processedQueue.
     */
    private static long decodedChunkCount, emittedChunkCount;
    private static Thread decodeThread, encodeThread;
    private static Thread[] processThreads;

    /**
     * One gain per frequency bin, shared by all workers; each pass overwrites a bin's gain before
     * reading it.
     */
    private static double[] maskGains;
    private static AudioTrack audioTrack;

    /**
     * lastSampleTime and timeFixActive let decodeInput replace extractor timestamps that jump back
     * to zero in mid-stream.
     */
    private static long lastSampleTime;
    private static long lastPlayedPosition;
    private static boolean timeFixActive;
    private static int sampleRate;
    /**
     * Set only when the decode loop ends without an exception; the workers and the mixer use it to
     * tell a finished input from a briefly empty queue.
     */
    private static boolean decodeFinished;

    /**
     * Writes each frame as little-endian left then right 16-bit values, so 1024 frames fill 4096
     * bytes; only the real arrays are read and each value is cast to short.
     */
    private static void packPcm(double[][][] spectrogram, byte[] byteArray) {
        for (int i = 0; i < spectrogram[0][0].length * BYTES_PER_FRAME16; i += BYTES_PER_FRAME16) {
            short left = (short) spectrogram[0][0][i / BYTES_PER_FRAME16];
            short right = (short) spectrogram[1][0][i / BYTES_PER_FRAME16];
            byteArray[i] = (byte) (left & 0x00FF);
            byteArray[i + 1] = (byte) ((left & 0xFF00) >>> 8);
            byteArray[i + 2] = (byte) (right & 0x00FF);
            byteArray[i + 3] = (byte) ((right & 0xFF00) >>> 8);
        }
    }

    /**
     * Deep-copies a window so the entry put on the queue is not changed when the decoder goes on
     * filling its working window.
     */
    private static double[][][] copyChunk(double[][][] chunk) {
        double[][][] result = new double[2][2][FFT_LENGTH];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < FFT_LENGTH; k++) {
                    result[i][j][k] = chunk[i][j][k];
                }
            }
        }
        return result;
    }

    /**
     * Index i alternates the channel with i % 2 and walks the position with i / 2, so 8192 steps
     * copy all 4096 real and imaginary values of both channels.
     */
    private static void copyInterleaved(double[][][] source, double[][][] destination) {
        for (int i = 0; i < INTERLEAVED_LENGTH; i++) {
            destination[i % 2][0][i / 2] = source[i % 2][0][i / 2];
            destination[i % 2][1][i / 2] = source[i % 2][1][i / 2];
        }
    }

    public static void loadBitrateSetting(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds a string; the default "128" gives 128 kbps, and a non-numeric value
        // makes parseInt throw.
        bitrateKbps = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.setting_bitrate_key), "128"));
    }

    /**
     * Collects every MIME type with "audio/" that some decoder on the device accepts; a type
     * offered by several codecs appears once per codec.
     */
    private static ArrayList<String> listAudioDecoders() {
        int codecCount = MediaCodecList.getCodecCount();
        ArrayList<String> decoders = new ArrayList<>();

        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].contains("audio/")) {
                        decoders.add(types[j]);
                    }
                }
            }
        }
        return decoders;
    }

    public static String getMimeType(Uri uri, Context context) {
        String mimeString = null;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            // Only the first track's format is read; on any failure the exception is recorded and
            // null is returned, and the extractor is released either way.
            mimeString = extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            extractor.release();
        }
        return mimeString;
    }

    /**
     * Runs on the decode thread: it feeds compressed samples in and drains PCM out in the same
     * loop, turning the PCM into overlapping windows for decodedQueue until the decoder reports
     * end of stream or a stop is requested.
     */
    public static void decodeInput(Context context) {
        running = true;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            if (useUri) {
                String uriPath = fileUri.getPath();
                FirebaseCrashlytics.getInstance().setCustomKey("openFileURI", uriPath);
                Log.d("VocalRemoverTAG", "URI=" + fileUri);
                Log.d("VocalRemoverTAG", "UP=" + uriPath);
                readMetadata(fileUri, context);
                extractor.setDataSource(context, fileUri, null);
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("openFileName", filePath);
                readMetadataFromPath(filePath, context);
                extractor.setDataSource(filePath);
                Log.d("VocalRemoverTAG", "FILE=" + filePath);
            }
            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            decoder = MediaCodec.createDecoderByType(mime);
            Log.d("VocalRemoverTAG", mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
            ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
            // The sample rate comes from the source track and later sets both the AudioTrack and
            // the AAC encoder rate.
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            Log.d("VocalRemoverTAG", Integer.toString(sampleRate));
            extractor.selectTrack(0);
            Log.d("VocalRemoverTAG", "TT:" + durationUs);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // currentChunk is the window being built; previousChunk keeps the last finished window
            // so its three newer quarters can move forward.
            double[][][] currentChunk = new double[2][2][FFT_LENGTH];
            double[][][] previousChunk = new double[2][2][FFT_LENGTH];
            lastSampleTime = 0;
            long sampleTime = 0;
            boolean endOfInput = false;
            boolean endOfOutput = false;
            int outputIndex = 0;

            // The 10 ms dequeue timeouts keep the loop turning so stopRequested is seen even when
            // the codec has nothing ready.
            while (!endOfOutput && !stopRequested) {
                if (!endOfInput) {
                    int availableBufferIndex = decoder.dequeueInputBuffer(10000);
                    if (availableBufferIndex >= 0) {
                        ByteBuffer b = codecInputBuffers[availableBufferIndex];
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer carrying the end-of-stream flag is queued instead.
                        int sampleSize = extractor.readSampleData(b, 0);
                        if (sampleSize < 0) {
                            endOfInput = true;
                            sampleTime = 0;
                            sampleSize = 0;
                        } else {

                            // The seek is done here on the decode thread so the extractor is used
                            // by only one thread.
                            if (seekRequested) {
                                extractor.seekTo(seekPositionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                paused = false;
                                // Waits until the workers and the mixer have drained both queues,
                                // so no window from before the seek is played after it.
                                while (!processedQueue.isEmpty() || !decodedQueue.isEmpty()) {
                                    Thread.sleep(10);
                                }
                                lastSampleTime = 0;
                                timeFixActive = false;
                                seekRequested = false;
                            }
                            sampleTime = extractor.getSampleTime();
                            if (!timeFixActive) {
                                // A timestamp that falls below 1 after a later one has been seen
                                // switches this session to computed timestamps for good.
                                if (lastSampleTime > 1 && sampleTime < 1) {
                                    timeFixActive = true;
                                    FirebaseCrashlytics.getInstance().log("Invalid sample time, Switching to TimeFix.");
                                }
                            }
                            if (timeFixActive) {
                                double samples = sampleSize / 2.0;
                                double seconds = samples / sampleRate;
                                // Adds the sample size divided by 2 and by the sample rate, times
                                // 0.85; 4096 bytes at 44100 Hz gives 2048/44100 s, which is about
                                // 39474 µs.
                                sampleTime = lastSampleTime + (long) (seconds * 1000000 * 0.85);
                            }
                            lastSampleTime = sampleTime;

                        }
                        // The end-of-stream flag goes only on the empty buffer queued once the
                        // extractor runs out.
                        decoder.queueInputBuffer(availableBufferIndex, 0, sampleSize, sampleTime, (endOfInput) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (!endOfInput) {
                            extractor.advance();
                        }
                    }
                }
                int availableBufferIndex = decoder.dequeueOutputBuffer(info, 10000);
                if (availableBufferIndex >= 0) {
                    ByteBuffer b = codecOutputBuffers[availableBufferIndex];
                    // Copies the whole output buffer out so it can go back to the codec straight
                    // away.
                    byte[] byteArray = new byte[info.size];
                    b.get(byteArray);
                    b.clear();
                    long timestamp = info.presentationTimeUs;

                    if (byteArray.length > 0) {
                        // Reads 4-byte frames as signed little-endian left and right samples; any
                        // trailing partial frame is skipped.
                        for (int i = 0; i + 3 < byteArray.length; i += 4) {
                            // the new quarter goes to the end, the older quarters shift towards the front
                            if (outputIndex < HOP_LENGTH) {
                                // Each frame goes into the newest quarter while the same position
                                // moves forward one quarter from the previous window, so after
                                // 1024 frames window k holds frames 1024(k-3) to 1024k+1023.
                                currentChunk[0][0][outputIndex + FFT_LENGTH * 3 / 4] = (short) (((short) byteArray[i]) & 0x00FF | ((short) byteArray[i + 1] << 8) & 0xFF00);
                                currentChunk[1][0][outputIndex + FFT_LENGTH * 3 / 4] = (short) (((short) byteArray[i + 2]) & 0x00FF | ((short) byteArray[i + 3] << 8) & 0xFF00);
                                currentChunk[0][0][outputIndex + FFT_LENGTH / 2] = previousChunk[0][0][outputIndex + FFT_LENGTH * 3 / 4];
                                currentChunk[1][0][outputIndex + FFT_LENGTH / 2] = previousChunk[1][0][outputIndex + FFT_LENGTH * 3 / 4];
                                currentChunk[0][0][outputIndex + FFT_LENGTH / 4] = previousChunk[0][0][outputIndex + FFT_LENGTH / 2];
                                currentChunk[1][0][outputIndex + FFT_LENGTH / 4] = previousChunk[1][0][outputIndex + FFT_LENGTH / 2];
                                currentChunk[0][0][outputIndex] = previousChunk[0][0][outputIndex + FFT_LENGTH / 4];
                                currentChunk[1][0][outputIndex] = previousChunk[1][0][outputIndex + FFT_LENGTH / 4];
                                outputIndex++;
                            }
                            if (outputIndex == HOP_LENGTH) {
                                copyInterleaved(currentChunk, previousChunk);
                                // put blocks once 16 windows are waiting, which holds the decoder
                                // back to the pace of the workers; the timestamp is that of the
                                // output buffer in which the window was completed.
                                decodedQueue.put(new SpectrogramEntry(decodedChunkCount, copyChunk(currentChunk), timestamp));
                                decodedChunkCount++;
                                outputIndex = 0;
                            }
                            if (stopRequested) {
                                break;
                            }
                        }
                    }

                    decoder.releaseOutputBuffer(availableBufferIndex, false);
                    // Only the end-of-stream flag on an output buffer ends the loop, so PCM still
                    // held inside the codec is drained first.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfOutput = true;
                    }

                } else if (availableBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // On older platforms the buffer array can be replaced, and indexing the old
                    // array would point at stale buffers.
                    codecOutputBuffers = decoder.getOutputBuffers();
                } else if (availableBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                }
            }
            decoder.stop();
            decodeFinished = true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            running = false;
            if (errorListener != null && !inBackground) {
                errorListener.onMessage(ex.getMessage());
                ex.printStackTrace();
                // stop returns early unless running is true, so running is set again so that stop
                // can tear down the other threads.
                running = true;
                stop();
            }
            // Lets the listener update its display even though the track failed to load.
            if (playbackListener != null && !inBackground) {
                playbackListener.onTrackLoaded();
            }
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Caches the decoder list on first use and compares without regard to case; a null type never
     * matches and returns false.
     */
    public static boolean isAudioTypeSupported(String type) {
        if (supportedAudioTypes == null || supportedAudioTypes.isEmpty()) {
            // An empty list is fetched again on every call, so a list that failed to fill once is
            // retried.
            supportedAudioTypes = listAudioDecoders();
        }
        if (supportedAudioTypes != null) {
            for (int i = 0; i < supportedAudioTypes.size(); i++) {
                if (supportedAudioTypes.get(i).equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void dumpLogcat() {
        try {
            Log.i("VocalRemoverTAG", "Crash detected, sending Log to Crashlytics!");
            // Reads the last 300 log lines in threadtime format and passes each one to Crashlytics
            // with a "|| " prefix; any Throwable leaves a single note instead.
            Process logcatProcess = Runtime.getRuntime().exec("logcat -t 300 -v threadtime");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                FirebaseCrashlytics.getInstance().log("|| " + line);
            }

        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().log("(No log available, an error occurred while getting it)");
        }
    }

    /**
     * Runs on the output thread: it keeps the last four processed windows, adds them into one
     * 1024-frame quarter, limits the level, and then writes the quarter to the AudioTrack or the
     * AAC encoder.
     */
    public static void mixAndWrite(Context context) {
        MediaMuxer muxer = null;
        MediaCodec codec = null;
        try {
            // Nothing is set up until the first processed window exists, and a stop before that
            // returns without opening any output.
            while (processedQueue.size() < 1) {
                Thread.sleep(10);
                if (stopRequested) {
                    return;
                }
            }
            SpectrogramEntry one = null, two = null, three = null, four;

            MediaCodec.BufferInfo bufferInfo = null;
            ByteBuffer[] codecInputBuffers = null;
            ByteBuffer[] codecOutputBuffers = null;
            long prevOutputPTSUs = 0;


            if (encodeMode) {
                loadBitrateSetting(context);
                File outputFile = new File(outputFileName);
                outputFile.createNewFile();

                muxer = new MediaMuxer(outputFile.getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // Stereo AAC LC at the source sample rate; with the default setting of 128 the bit
                // rate is 128000.
                MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 2);
                outputAudioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000);

                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(outputAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();

                codecInputBuffers = codec.getInputBuffers();
                codecOutputBuffers = codec.getOutputBuffers();
                bufferInfo = new MediaCodec.BufferInfo();
            }

            // In stream mode each write blocks until the data is accepted, so playback holds the
            // whole pipeline to real time.
            if (!encodeMode) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                audioTrack.play();
            }

            double[][][] pcmChunk = new double[2][2][HOP_LENGTH];
            // The gain starts at 0 and rises by thresholdFactor per frame, so output fades in and
            // needs 10000 frames to reach 1 and 20000 to reach maxLimiter.
            double limiter = 0;
            four = null;
            double thresholdFactor = 0.0001;
            double maxLimiter = 2;
            double limit = 29491;

            byte[] outBytes = new byte[HOP_LENGTH * BYTES_PER_FRAME16];
            boolean sampleWritten = false;
            boolean stalledLoop = false;
            long takenChunkCount = 0;
            // Each round takes one window, or keeps the current four after a stalled encoder
            // input, and produces at most one quarter of output.
            while (!stopRequested) {
                // Playback ends only when the decoder is done, both queues are empty and every
                // decoded window has been taken and written. In encode mode the session is stopped
                // instead of reporting playback complete.
                if (decodeFinished && processedQueue.isEmpty() && decodedQueue.isEmpty() && takenChunkCount == decodedChunkCount && !stalledLoop) {
                    // The workers are parked on the empty queue; the interrupt ends them.
                    for (int i = 0; i < processThreads.length; i++) {
                        processThreads[i].interrupt();
                    }
                    if (playbackListener != null) {
                        running = false;
                        if (!encodeMode) {
                            playbackListener.onPlaybackComplete();
                        } else {
                            stop();
                        }
                    }
                    break;
                }
                if (!stalledLoop) {
                    // The wait is timed, so the end is also seen when the decoder finishes after
                    // the last window was taken.
                    four = (SpectrogramEntry) processedQueue.poll(10, TimeUnit.MILLISECONDS);
                    if (four == null) {
                        continue;
                    }
                    // Counted so that the end check can compare taken windows with decoded ones.
                    takenChunkCount++;
                }
                // While a seek is pending, windows are taken and thrown away and the group of four
                // is cleared, so output starts again four windows after the seek.
                if (seekRequested) {
                    one = two = three = null;
                    continue;
                }
                // The first three windows only fill the group: after three takes one holds the
                // first window and the fourth take produces the first quarter.
                if (one == null) {
                    one = two;
                    two = three;
                    three = four;
                    continue;
                }

                // overlap-add of the four chunks covering this quarter
                for (int i = 0; i < HOP_LENGTH; i++) {
                    // Position p of window k holds frame 1024(k-3)+p, so four[i], three[i+1024],
                    // two[i+2048] and one[i+3072] all hold the same frame 1024(k-3)+i.
                    pcmChunk[0][0][i] = four.spectrogram[0][0][i] + three.spectrogram[0][0][i + HOP_LENGTH] + two.spectrogram[0][0][i + HOP_LENGTH * 2] + one.spectrogram[0][0][i + HOP_LENGTH * 3];
                    pcmChunk[1][0][i] = four.spectrogram[1][0][i] + three.spectrogram[1][0][i + HOP_LENGTH] + two.spectrogram[1][0][i + HOP_LENGTH * 2] + one.spectrogram[1][0][i + HOP_LENGTH * 3];


                    // gain drops at once to keep both channels below the limit and creeps back up to maxLimiter
                    if (Math.abs(pcmChunk[0][0][i] * limiter) > limit && Math.abs(pcmChunk[0][0][i]) >= Math.abs(pcmChunk[1][0][i])) {
                        // The left test only wins when left is the louder channel; otherwise the
                        // right test sets the gain, so the louder channel lands exactly on the
                        // limit. With left at 40000 and gain 1, the gain becomes 29491/40000,
                        // about 0.737.
                        limiter = limit / Math.abs(pcmChunk[0][0][i]);
                    } else if (Math.abs(pcmChunk[1][0][i] * limiter) > limit) {
                        limiter = limit / Math.abs(pcmChunk[1][0][i]);
                    } else if (limiter + thresholdFactor <= maxLimiter) {
                        limiter += thresholdFactor;
                    }
                    pcmChunk[0][0][i] = pcmChunk[0][0][i] * limiter;
                    pcmChunk[1][0][i] = pcmChunk[1][0][i] * limiter;
                }

                packPcm(pcmChunk, outBytes);
                // A paused session waits here with the quarter already built, so the AudioTrack
                // gets nothing until play resumes or a stop is requested.
                while (paused && !stopRequested) {
                    Thread.sleep(100);
                }
                // one is the oldest window, and its timestamp is reported as the position being
                // heard.
                if (playbackListener != null && !seekRequested && !encodeMode) {
                    playbackListener.onProgress(one.timestamp, durationUs);
                    lastPlayedPosition = one.timestamp;
                }
                if (!seekRequested && !encodeMode) {
                    audioTrack.write(outBytes, 0, outBytes.length);
                }
                if (encodeMode) {
                    if (codec != null) {
                        // One input buffer is tried per quarter; when none is free within 10 ms,
                        // stalledLoop makes the next round reuse the same four windows without
                        // taking a new one.
                        int inputBufferIndex = codec.dequeueInputBuffer(10000);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            inputBuffer.put(outBytes);

                            codec.queueInputBuffer(inputBufferIndex, 0, outBytes.length, prevOutputPTSUs, 0);
                            // Timestamps advance by 1024 frames of audio, about 23220 µs at 44100
                            // Hz; the cast drops the fraction at each step.
                            prevOutputPTSUs = (long) (prevOutputPTSUs + (double) HOP_LENGTH / sampleRate * 1000000);

                            stalledLoop = false;
                        } else {
                            stalledLoop = true;
                        }

                        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat newFormat = codec.getOutputFormat();
                            // The muxer starts only once the encoder reports its output format,
                            // and its single track is index 0, which writeSampleData uses below.
                            muxer.addTrack(newFormat);
                            muxer.start();
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            codecOutputBuffers = codec.getOutputBuffers();
                        } else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                                // codec config data is not written
                                codec.releaseOutputBuffer(outputBufferIndex, false);
                            } else {
                                // Only one output buffer is drained per quarter; anything still
                                // held by the encoder is collected by the end-of-stream drain
                                // after the loop.
                                muxer.writeSampleData(0, codecOutputBuffers[outputBufferIndex], bufferInfo);
                                codec.releaseOutputBuffer(outputBufferIndex, false);
                                if (progressListener != null) {
                                    // Progress is the oldest window's timestamp over the track
                                    // length, clamped to 0 to 100; 90 s into a 180 s track gives
                                    // 50.
                                    double percent = (one.timestamp / (double) durationUs * 100.0);
                                    int percentInt = (int) percent;
                                    if (percentInt > 100) {
                                        percentInt = 100;
                                    }
                                    if (percentInt < 0) {
                                        percentInt = 0;
                                    }
                                    progressListener.onPercent(percentInt);
                                }
                                sampleWritten = true;
                            }
                        }
                    } else {
                        sampleWritten = false;
                    }
                }
                // a stalled encoder input keeps the same chunks for the next round
                if (!stalledLoop) {
                    one = two;
                    two = three;
                    three = four;
                }
            }

            // Runs after the loop ends through the finish check or a stop request.
            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
            if (codec != null) {
                // End of stream goes in after the last chunk, and the encoder hands back all that
                // it still holds before the muxer stops.
                boolean endQueued = false;
                // bufferInfo still holds the flags of the last buffer drained, so they are cleared
                // before the loop tests them.
                bufferInfo.flags = 0;
                // The end-of-stream buffer is queued once, and then output is drained until a
                // buffer carries the end flag; config-only and empty buffers are released without
                // being written.
                while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    if (!endQueued) {
                        int inputBufferIndex = codec.dequeueInputBuffer(10000);
                        if (inputBufferIndex >= 0) {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, prevOutputPTSUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            endQueued = true;
                        }
                    }
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outputBufferIndex >= 0) {
                        if (bufferInfo.size != 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            muxer.writeSampleData(0, outputBuffer, bufferInfo);
                        }
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }
                codec.stop();
                codec.release();
                codec = null;
            }
            if (muxer != null) {
                muxer.stop();
                muxer.release();
                muxer = null;
            }
            running = false;
            // onDone is reported only if at least one encoded sample reached the muxer.
            if (progressListener != null && sampleWritten) {
                progressListener.onDone();
            }
        } catch (Exception ex) {
            // Logs and the exception go to Crashlytics, then each output object that exists is
            // released without being stopped, and the listener gets the error text.
            dumpLogcat();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            if (progressListener != null) {
                progressListener.onError(ex.toString());
            }
        }
    }

    /**
     * Transforms both channels in place and sets a gain for each bin from how far the channels
     * differ in magnitude and in normalised real part. After the gains are applied it clears the
     * upper half and transforms back.
     */
    private static void applySpectralMask(double[][][] currentChunk) {
        FastFourierTransform.transform(1, 12, currentChunk[0][0], currentChunk[0][1]);
        FastFourierTransform.transform(1, 12, currentChunk[1][0], currentChunk[1][1]);

        // strength is read once so that a change from another thread cannot split a window; above
        // 5 each step counts twice, so strength 8 gives factor 11.
        int currentStrength = strength;
        double factor = currentStrength;
        if (currentStrength > 5) factor = 5 + 2 * (currentStrength - 5);

        // Bin 0 and the bins from 2045 up to the middle are left unscaled.
        for (int i = 1; i < FFT_LENGTH / 2 - 3; i++) {
            double magLeft = Math.sqrt(currentChunk[0][0][i] * currentChunk[0][0][i] + currentChunk[0][1][i] * currentChunk[0][1][i]);
            double magRight = Math.sqrt(currentChunk[1][0][i] * currentChunk[1][0][i] + currentChunk[1][1][i] * currentChunk[1][1][i]);

            double directionLeftX = magLeft > 0 ? currentChunk[0][0][i] / magLeft : 0;
            double directionRightX = magRight > 0 ? currentChunk[1][0][i] / magRight : 0;

            // relation is 0 when both magnitudes match and 1 when one channel is silent; angRel
            // adds how far the normalised real parts differ.
            double magR = Math.abs(magLeft - magRight);
            double magDividerR = (magLeft + magRight);
            double relation = magR / magDividerR;
            double angRel = Math.abs(directionLeftX - directionRightX);

            double rel = relation + angRel;
            double maxFactor = factor / 15.0;
            // With factor 5, rel_allowed is 2/3: rel 0 gives 4.5, clamped to 4, and rel 2/3 or
            // more gives 0 or less, clamped to 0.
            double rel_allowed = maxFactor * 2;
            double newMaskGain = maskGains[i];

            // With factor 5 and rel 1/3 the gain is 4.5 - 0.5 * 4.5 = 2.25.
            double newMaskGainCalculated = 4.5 - (rel / rel_allowed * 4.5);

            // the lowest bins keep a fixed mask gain
            if (i > 13.931972789115646 && filterEnabled) {
                if (factor > 0) {
                    newMaskGain = newMaskGainCalculated;
                    if (newMaskGain > 4) newMaskGain = 4;
                    else if (newMaskGain < 0) newMaskGain = 0;

                } else {
                    newMaskGain = 0;
                }
            } else {
                newMaskGain = 1;
            }
            // The bins whose gain is not computed, that is bins 1 to 13 or every bin while the
            // filter is off, get gain 1, which scales them by 0.75.
            maskGains[i] = newMaskGain;

            // A gain of 4 removes the bin and 0 keeps it whole, so 2.25 keeps 0.4375 of it;
            // inverting keeps gain/4 instead, 0.5625 in that case.
            double invertedMaskGain = (1 - maskGains[i] / 4.0);
            if (invertSelection && filterEnabled) {
                invertedMaskGain = 1 - invertedMaskGain;
            }
            currentChunk[0][0][i] *= invertedMaskGain;
            currentChunk[0][1][i] *= invertedMaskGain;
            currentChunk[1][0][i] *= invertedMaskGain;
            currentChunk[1][1][i] *= invertedMaskGain;
        }

        // The upper half of the bins is cleared on both channels before the inverse transform.
        for (int i = FFT_LENGTH / 2; i < FFT_LENGTH; i++) {
            currentChunk[0][0][i] = 0;
            currentChunk[0][1][i] = 0;
            currentChunk[1][0][i] = 0;
            currentChunk[1][1][i] = 0;
        }

        FastFourierTransform.transform(-1, 12, currentChunk[0][0], currentChunk[0][1]);
        FastFourierTransform.transform(-1, 12, currentChunk[1][0], currentChunk[1][1]);
    }

    /**
     * Runs on each worker thread: takes a window, applies the Hann window, the mask and the Hann
     * window again unless a seek is pending, then hands it on in decode order.
     */
    public static void processChunks() {
        try {
            // Keeps going while windows may still arrive; take blocks when the queue is empty, so
            // the final wake-up comes from stop's filler entries or the mixer's interrupt.
            while (!stopRequested && (!decodedQueue.isEmpty() || !decodeFinished)) {
                SpectrogramEntry entry = (SpectrogramEntry) decodedQueue.take();
                // During a seek, windows pass through unfiltered so the ordering counter keeps
                // moving and the mixer can discard them.
                if (!seekRequested) {
                    for (int i = 0; i < FFT_LENGTH; i++) {
                        entry.spectrogram[0][0][i] *= hannWindow[i];
                        entry.spectrogram[1][0][i] *= hannWindow[i];
                    }
                    applySpectralMask(entry.spectrogram);

                    // The second pass shapes the edges of the inverse-transformed window so that
                    // the four overlapping windows join smoothly when mixAndWrite adds them.
                    for (int i = 0; i < FFT_LENGTH; i++) {
                        if (hannWindow[i] != 0) {
                            entry.spectrogram[0][0][i] *= hannWindow[i];
                            entry.spectrogram[1][0][i] *= hannWindow[i];
                        }
                    }
                }
                // keep the chunks in decoding order
                while (entry.chunkIndex > emittedChunkCount && emittedChunkCount != -1) {
                    Thread.sleep(1);
                }
                // Each worker puts and counts only its own window once every earlier index has
                // gone, so processedQueue always receives windows in ascending order.
                if (emittedChunkCount > -1) {
                    processedQueue.put(entry);
                    emittedChunkCount++;
                }
            }

        } catch (InterruptedException ex) {
            // mixAndWrite interrupts the workers once every window has been written
        } catch (Exception ex) {
            // Other failures end just this worker and are recorded; the rest keep running.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills title, artist, duration and cover art for a URI source; a missing or non-numeric
     * duration makes parseInt throw, and decodeInput's catch handles it.
     */
    private static void readMetadata(Uri uri, Context context) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            durationUs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            byte[] artData = retriever.getEmbeddedPicture();
            Bitmap artBitmap = null;
            if (artData != null) {
                BitmapDecoder bitmapDecoder = new BitmapDecoder(context);
                // The picture is requested at 500 by 500 so that large embedded art is not decoded
                // at full size.
                artBitmap = bitmapDecoder.decodeSampledBytes(artData, 500, 500);
            }
            albumArt = artBitmap;
            trackTitle = title;
            trackArtist = artist;
            if (playbackListener != null && !inBackground) {
                playbackListener.onTrackLoaded();
            }
        } finally {
            retriever.release();
        }
    }

    /**
     * Same as readMetadata for a file path, but a failure while decoding the cover art is recorded
     * and leaves the art null instead of ending the load.
     */
    private static void readMetadataFromPath(String path, Context context) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            durationUs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            String codec = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            Bitmap artBitmap = null;
            try {
                byte[] artData = retriever.getEmbeddedPicture();
                if (artData != null) {
                    BitmapDecoder bitmapDecoder = new BitmapDecoder(context);
                    artBitmap = bitmapDecoder.decodeSampledBytes(artData, 500, 500);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            albumArt = artBitmap;
            trackTitle = title;
            trackArtist = artist;
            // Checks the container's MIME type against the device's audio decoders; a null type
            // counts as unsupported.
            mimeSupported = isAudioTypeSupported(codec);
            if (playbackListener != null && !inBackground) {
                playbackListener.onTrackLoaded();
            }
        } finally {
            retriever.release();
        }
    }

    static long seekPositionUs;
    static boolean seekRequested, encodeMode;
    static String outputFileName = "test.mp3";
    static int bitrateKbps;
    static boolean mimeSupported;

    /**
     * Ignored while encoding. The seek is carried out by the decode thread on its next sample;
     * once decoding has finished, that thread is gone, so a new playback session is started with
     * the seek still pending.
     */
    public static void seekTo(long positionUs, Context context) {
        if (encodeMode) {
            return;
        }
        seekPositionUs = positionUs;
        seekRequested = true;
        if (decodeFinished) {
            startPlayback(context);
        }
    }

    /**
     * Ignored during an encode so the export keeps the settings it started with.
     */
    public static void setFilterEnabled(boolean enabled) {
        if (encodeMode) {
            return;
        }
        filterEnabled = enabled;
    }

    public static void setStrength(int strengthNew) {
        if (encodeMode) {
            return;
        }
        strength = strengthNew;
    }

    /**
     * Clears encodeMode before starting so the mixer opens an AudioTrack instead of the encoder.
     */
    public static void startPlayback(Context context) {
        encodeMode = false;
        startSession(context);
    }

    /**
     * Any running session is stopped first, then counters, queues and flags are reset before the
     * threads start, since the threads read them without locks.
     */
    public static void startSession(Context context) {
        if (running) {
            stop();
        }
        stopRequested = false;
        cpuCount = Runtime.getRuntime().availableProcessors();
        // The small decode queue limits how far decoding runs ahead; the larger processed queue
        // gives the mixer slack while workers finish out of order.
        decodedQueue = new ArrayBlockingQueue(16);
        processedQueue = new ArrayBlockingQueue(32);
        decodedChunkCount = 0;
        emittedChunkCount = 0;
        decodeFinished = false;
        maskGains = new double[FFT_LENGTH];
        hannWindow = new double[FFT_LENGTH];
        scratchBuffer = new double[FFT_LENGTH];
        for (int i = 0; i < FFT_LENGTH; i++) {
            // Periodic Hann curve over 4095 intervals, so the first and last values are 0.
            hannWindow[i] = (1 - Math.cos(i * (2 * Math.PI) / (FFT_LENGTH - 1))) / 2;
        }
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeInput(context);
            }
        });
        decodeThread.start();

        // One worker per core minus one, clamped to 2 to 6: 8 cores give 6, 4 give 3, 2 give 2.
        int threadCount = cpuCount - 1;
        if (threadCount < 2) {
            threadCount = 2;
        } else if (threadCount > 6) {
            threadCount = 6;
        }
        processThreads = new Thread[threadCount];

        for (int i = 0; i < processThreads.length; i++) {
            processThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    processChunks();
                }
            });
            processThreads[i].start();
        }
        // The mixer starts last and waits for its first processed window before opening any
        // output.
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mixAndWrite(context);
            }
        });
        encodeThread.start();
    }

    public static void startEncoding(Context context) {
        // Starts only when an output name is set or a URI source is present, and clears pause so
        // the encode is not held by the pause wait.
        if ((outputFileName != null && !outputFileName.isEmpty()) || (useUri && fileUri != null)) {
            encodeMode = true;
            paused = false;
            startSession(context);
        }
    }

    /**
     * Does nothing unless running is set. It raises stopRequested, wakes blocked threads and joins
     * them with timeouts, so it can return before a slow thread has ended.
     */
    public static void stop() {
        if (!running) {
            return;
        }
        try {
            if (audioTrack != null) {
                audioTrack.flush();
            }
            // Set before the queues are touched so every thread that wakes up sees the stop.
            stopRequested = true;
            // wake up the processing threads waiting on the queue
            if (decodedQueue.isEmpty()) {
                // Adds one filler entry more than there are workers, at most 7 into an empty queue
                // of 16, so add cannot fail; index 0 lets them pass the ordering wait at once.
                for (int i = 0; i < processThreads.length + 1; i++) {
                    decodedQueue.add(new SpectrogramEntry(0, new double[2][2][FFT_LENGTH], 0));
                }
            }
            if (encodeThread != null) {
                encodeThread.join(10000);
            }
            // Clearing after the mixer is joined frees space for a worker blocked in put, so it
            // can reach its stop check.
            processedQueue.clear();
            for (int i = 0; i < processThreads.length; i++) {
                processThreads[i].join(5000);
            }
            // Frees a decoder blocked in put on a full queue so it can see stopRequested and exit.
            decodedQueue.clear();
            if (decodeThread != null) {
                decodeThread.join(10000);
            }
            processedQueue.clear();
            decodedQueue.clear();
        } catch (InterruptedException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }
}

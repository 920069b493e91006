package app.media;

/**
 * One window of both channels, numbered in decoding order, with the time of the decoder output it
 * ends in.
 */
public class SpectrogramEntry {
    public double[][][] spectrogram;
    public long timestamp;
    public long chunkIndex;

    public SpectrogramEntry(long chunkIndex, double[][][] spectrogram, long timestamp) {
        this.chunkIndex = chunkIndex;
        this.spectrogram = spectrogram;
        this.timestamp = timestamp;
    }
}

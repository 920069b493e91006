package app.media;

/**
 * Holds a spectrogram for one track together with a long timestamp.
 */
public class SpectrogramEntry {
    public double[][][] spectrogram;
    public long timestamp;
    public long trackId;

    public SpectrogramEntry(long j, double[][][] dArr, long j10) {
        this.trackId = j;
        this.spectrogram = dArr;
        this.timestamp = j10;
    }
}

package info.hijo.vocalremover;

/**
 * Reports playback progress as length out of max, that the track is loaded (its details are read,
 * or the load failed), and that playback has reached the end.
 */
interface ProgressListener {
    public void onProgress(long length, long max);
    public void onTrackLoaded();
    public void onPlaybackComplete();
}

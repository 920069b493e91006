package info.hijo.vocalremover;

/**
 * Reports progress as length out of max, then finished or cancelled.
 */
interface ProgressListener {
    public void onProgress(long length, long max);
    public void onFinished();
    public void onCancelled();
}

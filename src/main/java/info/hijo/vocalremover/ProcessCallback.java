/*
 * Reports work progress in percent, completion, or failure with a reason.
 */
package info.hijo.vocalremover;

interface ProcessCallback {
    public void onPercent(int percent);
    public void onDone();
    public void onError(String reason);
}

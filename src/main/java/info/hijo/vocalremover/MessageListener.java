/*
 * Callback that receives a single text message.
 */
package info.hijo.vocalremover;

interface MessageListener {
    public void onMessage(String message);
}

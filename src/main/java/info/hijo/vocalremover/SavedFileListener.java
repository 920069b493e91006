package info.hijo.vocalremover;

import app.media.PlaylistEntry;

/**
 * Receives the saved file the user tapped.
 */
interface SavedFileListener {
    public void onFileSelected(PlaylistEntry file);
}

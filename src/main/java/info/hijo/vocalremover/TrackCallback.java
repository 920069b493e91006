/*
 * Receives the track chosen in the library, forwarded by FragmentTabLib.
 */
package info.hijo.vocalremover;

import app.media.Song;

interface TrackCallback {
    public void onTrackSelected(Song track);
}

/*
 * Implemented by FragmentTabLib to hear song row taps from TrackExpandableAdapter.
 */
package info.hijo.vocalremover;

import app.media.Song;

interface TrackClickListener {
    public void onTrackSelected(Song track);
}

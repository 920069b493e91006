/*
 * Holds shared playback selection in one static instance: the loaded albums, the current album and
 * the current song. currentSongIndex finds the song's position in the current album by id,
 * returning -1 when either is unset or the song is absent.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

public class PlaybackQueue {
    public static PlaybackQueue instance = new PlaybackQueue();
    public AlbumItem currentAlbum;
    public Song currentSong;
    public List albums = new ArrayList();

    public AlbumItem findAlbumById(long albumId) {
        for (int i = 0; i < this.albums.size(); i++) {
            AlbumItem albumItem = (AlbumItem) this.albums.get(i);
            if (albumItem.albumId == albumId) {
                return albumItem;
            }
        }
        return null;
    }

    public int currentSongIndex() {
        AlbumItem albumItem = this.currentAlbum;
        if (albumItem != null) {
            Song song = this.currentSong;
            if (song != null) {
                return albumItem.indexOfSong(song);
            }
        }
        return -1;
    }
}

/*
 * Groups one album's songs, artwork and names. The natural ordering sorts by album title string,
 * and songs are located by numeric id rather than object identity.
 */
package app.media;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AlbumItem implements Comparable {
    public Bitmap artwork;
    public List songs = new ArrayList();
    public String album = "";
    public String artist = "";
    public long albumId;

    @Override
    public int compareTo(Object obj) {
        return compareAlbum((AlbumItem) obj);
    }

    public int compareAlbum(AlbumItem albumItem) {
        if (albumItem != null) {
            return this.album.compareTo(albumItem.album);
        }
        // A null argument compares as equal instead of throwing.
        return 0;
    }

    public int indexOfSong(Song song) {
        for (int i = 0; i < this.songs.size(); i++) {
            if (((Song) this.songs.get(i)).id == song.id) {
                return i;
            }
        }
        // Reached when no song in the list shares the id, including an empty list.
        return -1;
    }
}

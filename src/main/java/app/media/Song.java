package app.media;

import android.net.Uri;

/**
 * One MediaStore music row, as MediaLibrary.loadSongs fills it.
 */
public class Song {
    public long id;
    public String artist;
    public String title;
    public String path;
    public String displayName;
    public long duration;
    public String album;
    public long albumId;
    public String mimeType;
    public Uri uri;
}

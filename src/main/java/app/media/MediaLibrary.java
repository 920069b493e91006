/*
 * Reads the device's music from MediaStore. loadSongs builds Song objects for playable tracks,
 * groupByAlbum folds them into AlbumItem groups sorted by album title, and the album-art methods
 * fetch artwork for one album id. Art lookups branch on API level. Android Q and later ask the
 * content resolver for a thumbnail of the album URI, while earlier versions read the album_art
 * file path and decode it through BitmapDecoder. Exceptions during art loading are recorded to
 * Crashlytics and are not rethrown.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import info.hijo.vocalremover.VocalRemover;

public class MediaLibrary {
    public Context context;

    public MediaLibrary(Context context) {
        this.context = context;
    }

    /**
     * Returns the album_art column of the first matching row, or null when there is no cursor or
     * no row; the column value itself may also be null.
     */
    private String queryAlbumArtPath(long albumId) {
        String path = null;
        Cursor query = this.context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"_id", "album_art"}, "_id = ?", new String[]{Long.toString(albumId)}, null);
        if (query != null) {
            Log.d("VocalRemoverTAG", "cursor count:" + query.getCount());
            int columnIndex = query.getColumnIndex("album_art");
            if (query.moveToFirst()) {
                path = query.getString(columnIndex);
            }
            if (!query.isClosed()) {
                query.close();
            }
        }
        return path;
    }

    /**
     * Builds the album URI only after confirming a row exists, so null means no cursor or no album
     * with that id.
     */
    private Uri queryAlbumArtUri(long albumId) {
        Uri uri = null;
        Cursor query = this.context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"_id", "album_art"}, "_id = ?", new String[]{Long.toString(albumId)}, null);
        if (query != null) {
            Log.d("VocalRemoverTAG", "cursor count:" + query.getCount());
            if (query.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
            }
            if (!query.isClosed()) {
                query.close();
            }
        }
        return uri;
    }

    public List loadSongs() {
        Log.d("VocalRemoverTAG", "ML:fetchLibrary()");
        FirebaseCrashlytics.getInstance().log("ML:fetchLibrary()");
        // Only rows flagged is_music are returned. Columns below are read by position, so each
        // getLong and getString index must match this projection order.
        Cursor query = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "artist", "title", "_data", "_display_name", "duration", "album", "album_id", "mime_type"}, "is_music != 0", null, null);
        List arrayList = new ArrayList();
        // A null cursor returns null rather than an empty list, so callers see both outcomes.
        if (query == null) {
            return null;
        }
        while (query.moveToNext()) {
            Song song = new Song();
            song.id = query.getLong(0);
            song.artist = query.getString(1);
            song.title = query.getString(2);
            song.path = query.getString(3);
            song.displayName = query.getString(4);
            song.duration = query.getLong(5);
            song.album = query.getString(6);
            song.albumId = query.getLong(7);
            song.mimeType = query.getString(8);
            song.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
            // Null text columns become empty strings, so the mime check below and AlbumItem
            // sorting on album never dereference null.
            if (song.artist == null) {
                song.artist = "";
            }
            if (song.title == null) {
                song.title = "";
            }
            if (song.path == null) {
                song.path = "";
            }
            if (song.displayName == null) {
                song.displayName = "";
            }
            if (song.album == null) {
                song.album = "";
            }
            if (song.mimeType == null) {
                song.mimeType = "";
            }
            // A track is kept when VocalRemover accepts its MIME type, and audio/mp4 is also
            // admitted when that check rejects it.
            if (VocalRemover.isAudioTypeSupported(song.mimeType)) {
                arrayList.add(song);
            } else if (song.mimeType.equalsIgnoreCase("audio/mp4")) {
                arrayList.add(song);
            }
        }
        if (!query.isClosed()) {
            query.close();
        }
        return arrayList;
    }

    /**
     * API 29 and later use loadThumbnail with the requested size; older versions decode the
     * album_art file at a fixed 150x150 and ignore width and height. Errors are recorded and null
     * is returned.
     */
    public Bitmap loadAlbumThumbnail(long albumId, int width, int height) {
        Bitmap loadThumbnail;
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                loadThumbnail = this.context.getContentResolver().loadThumbnail(queryAlbumArtUri(albumId), new Size(width, height), null);
            } else {
                loadThumbnail = new BitmapDecoder(this.context).decodeFile(queryAlbumArtPath(albumId), 150, 150);
            }
            bitmap = loadThumbnail;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return bitmap;
    }

    /**
     * Shows one album's art at 500x500 with the same API split as loadAlbumThumbnail. An exception
     * leaves the view unchanged, while a null decode result is passed to setImageBitmap.
     */
    public void setAlbumArt(Fragment fragment, ImageView imageView, long albumId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageView.setImageBitmap(this.context.getContentResolver().loadThumbnail(queryAlbumArtUri(albumId), new Size(500, 500), null));
            } else {
                imageView.setImageBitmap(new BitmapDecoder(this.context).decodeFile(queryAlbumArtPath(albumId), 500, 500));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each song is matched against existing groups by a linear scan on albumId. The first song
     * seen for an album supplies its artist and title, and one thumbnail lookup runs per distinct
     * album.
     */
    public List groupByAlbum(List list) {
        List arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            boolean found = false;
            Song song = (Song) list.get(i);
            int j = 0;
            while (j < arrayList.size()) {
                AlbumItem existing = (AlbumItem) arrayList.get(j);
                if (existing.albumId != song.albumId) {
                    j++;
                } else {
                    existing.songs.add(song);
                    found = true;
                    break;
                }
            }
            if (!found) {
                AlbumItem newAlbum = new AlbumItem();
                newAlbum.albumId = song.albumId;
                newAlbum.artist = song.artist;
                newAlbum.album = song.album;
                newAlbum.songs.add(song);
                newAlbum.artwork = loadAlbumThumbnail(newAlbum.albumId, 150, 150);
                arrayList.add(newAlbum);
            }
        }
        // Orders by album title with case-sensitive String.compareTo, so uppercase sorts before
        // lowercase. Collections.sort is stable, so equal titles keep their first-seen order.
        Collections.sort(arrayList);
        return arrayList;
    }
}

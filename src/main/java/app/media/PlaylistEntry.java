package app.media;

public class PlaylistEntry implements Comparable {
    public boolean checked;
    public String album;
    public String path;
    public int id;
    public String title;

    public PlaylistEntry() {
        this.title = "";
        this.path = "";
        this.album = "";
        this.checked = false;
    }

    @Override
    public int compareTo(Object obj) {
        return compareIdentity((PlaylistEntry) obj);
    }

    /**
     * Returns 0 only when both id and path match, else 1. This is an equality test, not an
     * ordering, and is unsuitable for sorting.
     */
    public int compareIdentity(PlaylistEntry playlistEntry) {
        return (playlistEntry == null || this.id != playlistEntry.id || this.path.compareTo(playlistEntry.path) != 0) ? 1 : 0;
    }
}

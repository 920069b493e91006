/*
 * Presents PlaybackQueue albums as groups and their songs as children of an expandable list, and
 * reports a song tap to the listener. Group and child counts, items and rows are read from
 * data.albums on every call, so changes to the queue appear after notifyDataSetChanged. Each child
 * row carries its Song as the view tag and a click handler bound to that song.
 */
package info.hijo.vocalremover;

import app.media.AlbumItem;
import app.media.PlaybackQueue;
import app.media.Song;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TrackExpandableAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private PlaybackQueue data;
    private List items;
    public TrackClickListener listener;

    public TrackExpandableAdapter(Activity act, PlaybackQueue d, List ds) {
        activity = act;
        data = d;
        items = ds;
    }
    private void onChildClicked(Song track, View v)
    {
        if ( listener != null )
            listener.onTrackSelected(track);
    }
    /**
     * Casts the album element to AlbumItem; both positions must be in range, or get throws
     * IndexOutOfBoundsException.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return ((AlbumItem) this.data.albums.get(groupPosition)).songs.get(childPosition);
    }
    public long getChildId(int groupPosition, int childPosition) {
        return ((Song) getChild(groupPosition, childPosition)).id;
    }
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Song childItem = (Song) getChild(groupPosition, childPosition);
        LayoutInflater inflater = activity.getLayoutInflater();
        // A recycled row is reused and a new one is inflated only when none is passed in;
        // inflating with a null parent drops the layout root's own layout params.
        if ( convertView == null )
            convertView = inflater.inflate(R.layout.cell_audio_file, null);
        TextView trackTitle = convertView.findViewById(R.id.cellAudioFileName);
        TextView trackDuration = convertView.findViewById(R.id.cellAudioFileDuration);
        trackTitle.setText(childItem.title);
        long duration = childItem.duration;
        // duration is in milliseconds and is cast to int before dividing. Example: 215000 gives
        // 215000 / 60000 = 3 minutes and 215000 / 1000 % 60 = 35 seconds, shown as "3:35".
        int durMinutes = (int) duration / 60000;
        int durSeconds = (int) duration / 1000 % 60;
        trackDuration.setText(String.format("%d:%02d", durMinutes, durSeconds));
        convertView.setTag(childItem);
        // The handler is replaced on every bind, so a recycled row always reports the song it
        // currently shows.
        convertView.setOnClickListener((view) -> this.onChildClicked(childItem, view));
        return convertView;
    }
    public int getChildrenCount(int groupPosition) {
        return ((AlbumItem) this.data.albums.get(groupPosition)).songs.size();
    }
    public Object getGroup(int groupPosition) {
        return this.data.albums.get(groupPosition);
    }
    public int getGroupCount() {
        return this.data.albums.size();
    }
    public long getGroupId(int groupPosition) {
        return ((AlbumItem) getGroup(groupPosition)).albumId;
    }
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AlbumItem group = (AlbumItem) getGroup(groupPosition);
        // reuse views
        if ( convertView == null ) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_album_item, null);
        }
        TextView albumName = convertView.findViewById(R.id.groupAlbumName);
        TextView artistName = convertView.findViewById(R.id.groupAlbumArtist);
        TextView trackCount = convertView.findViewById(R.id.groupTrackCount);
        ImageView albumArt = convertView.findViewById(R.id.groupAlbumArt);
        albumName.setText(group.album);
        artistName.setText(group.artist);
        trackCount.setText(Integer.toString(group.songs.size()));
        // Falling back to the launcher icon keeps a recycled row from showing the previous album's
        // artwork.
        if ( group.artwork != null )
            albumArt.setImageBitmap(group.artwork);
        else
            albumArt.setImageResource(R.mipmap.ic_launcher);
        return convertView;
    }
    /**
     * Tells the list that each id from getGroupId and getChildId refers to the same item across
     * data changes.
     */
    public boolean hasStableIds() {
        return true;
    }
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

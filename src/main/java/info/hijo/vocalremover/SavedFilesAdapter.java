/*
 * Fills a list view with the saved PlaylistEntry items, reading the list it was given on each
 * call. Each row is a cell_saved_file view whose root is a CheckedTextView, reused through
 * convertView; the click handler is replaced on every bind, so a recycled row reports the entry it
 * shows now. listener is read at click time, so it may be set after the adapter is attached.
 */
package info.hijo.vocalremover;

import app.media.PlaylistEntry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows of the saved files: the title, checked for the selected entry. A tap hands the entry to
 * listener.
 */
public class SavedFilesAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Raw List whose items are cast to PlaylistEntry per row; the caller's list is kept, not
     * copied here.
     */
    private final List files;
    public SavedFileListener listener;

    public SavedFilesAdapter(Context context, List files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_saved_file, parent, false);
        }
        PlaylistEntry entry = (PlaylistEntry) files.get(position);
        // The cast holds only while the layout's root view is a CheckedTextView.
        CheckedTextView name = (CheckedTextView) convertView;
        name.setText(entry.title);
        name.setChecked(entry.checked);
        convertView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onFileSelected(entry);
            }
        });
        return convertView;
    }
}

/*
 * Starts MainActivity against a fake MediaStore and checks the Library tab in four cases:
 * READ_MEDIA_AUDIO granted with rows, denied, granted with no rows, and a rationale dialog before
 * the request. Each case waits for the tab's progress bar to be gone, or for a dialog or
 * permission request, before reading the screen. twoAlbums registers only an mpeg decoder; from
 * its four rows the test expects the mp4 row kept and the flac row dropped, grouped into two
 * albums.
 */
package info.hijo.vocalremover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 2: the Library tab lists the device's music by album, or says why it can't.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The audio read permission of newer Android versions.
     */
    static final String PERMISSION = Manifest.permission.READ_MEDIA_AUDIO;

    @After
    public void tearDown() {
        Device.reset();
    }

    /** Two albums: "Blue Album" with two mpeg tracks, "Autumn" with an mp4 one; a flac row is dropped. */
    static MatrixCursor twoAlbums() {
        Device.addDecoder("audio/mpeg");
        MatrixCursor rows = Device.mediaStore();
        // Durations are in milliseconds: 185000 shows as 3:05 and 61000 as 1:01.
        rows.addRow(new Object[]{1, "The Band", "First Song", "/m/1.mp3", "1.mp3", 185000, "Blue Album", 10, "audio/mpeg"});
        rows.addRow(new Object[]{2, "The Band", "Second Song", "/m/2.mp3", "2.mp3", 61000, "Blue Album", 10, "audio/mpeg"});
        rows.addRow(new Object[]{3, "Other Artist", "Leaves", "/m/3.m4a", "3.m4a", 9000, "Autumn", 20, "audio/mp4"});
        // Same album as the mp4 row, so Autumn is expected to count 1 track, not 2.
        rows.addRow(new Object[]{4, "Other Artist", "Lossless", "/m/4.flac", "4.flac", 5000, "Autumn", 20, "audio/flac"});
        return rows;
    }

    static MainActivity startLoaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The progress bar turning GONE is the sign that loading has finished.
        Device.idleUntil(() -> activity.findViewById(R.id.fragment_tab_library_progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void grantedListsAlbumsSortedByTitleWithTheirTracks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        twoAlbums();
        MainActivity activity = startLoaded();
        ExpandableListView list = activity.findViewById(R.id.albumList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Groups are sorted by title, so "Autumn" comes before "Blue Album".
        View autumn = adapter.getGroupView(0, false, null, list);
        assertEquals("Autumn", text(autumn, R.id.groupAlbumName));
        assertEquals("Other Artist", text(autumn, R.id.groupAlbumArtist));
        assertEquals("1", text(autumn, R.id.groupTrackCount));
        View blue = adapter.getGroupView(1, false, null, list);
        assertEquals("Blue Album", text(blue, R.id.groupAlbumName));
        assertEquals("2", text(blue, R.id.groupTrackCount));
        // Group 1, child 0 is the first track of Blue Album.
        View first = adapter.getChildView(1, 0, false, null, list);
        assertEquals("First Song", text(first, R.id.cellAudioFileName));
        assertEquals("3:05", text(first, R.id.cellAudioFileDuration));
        assertEquals("1:01", text(adapter.getChildView(1, 1, true, null, list), R.id.cellAudioFileDuration));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_tab_library_statusText).getVisibility());
    }

    @Test
    public void deniedShowsNoTracks() {
        twoAlbums();
        // No permission granted, so the activity has to ask for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The last requested permission is null until the activity asks, hence the check before
        // reading its first entry.
        Device.idleUntil(() -> PERMISSION.equals(shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]));
        // -1 is PackageManager.PERMISSION_DENIED; request code 2 is the one the activity asks
        // with, as rationaleDialogOkRequestsPermission checks.
        activity.onRequestPermissionsResult(2, new String[]{PERMISSION}, new int[]{-1});
        Device.idleUntil(() -> activity.findViewById(R.id.fragment_tab_library_progressBar).getVisibility() == View.GONE);
        TextView status = activity.findViewById(R.id.fragment_tab_library_statusText);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.there_is_no_tracks_in_the_library), status.getText().toString());
    }

    @Test
    public void noSongsShowsLoadingError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        // A provider with no rows and permission granted should give the loading error text rather
        // than the no-tracks text.
        Device.mediaStore();
        MainActivity activity = startLoaded();
        TextView status = activity.findViewById(R.id.fragment_tab_library_statusText);
        assertEquals(activity.getString(R.string.track_loading_error), status.getText().toString());
    }

    @Test
    public void rationaleDialogOkRequestsPermission() {
        // With the rationale flag set, the activity shows the hint dialog before asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.read_ext_storage_hint), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true idles the main looper once, running the click's posted
        // work.
        Device.idleUntil(() -> true);
        // OK on the dialog must lead to a request with code 2 for the same permission.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}

/*
 * Lists the files in the app's external files directory and plays them one at a time with a single
 * MediaPlayer. The selected file can also be shared or deleted. onCreate wires up the views, loads
 * the file list and starts a 100 ms loop that copies the position and duration into the time
 * labels and seek bar. Tapping a row goes through onFileSelected to playFile, which marks that
 * row, replaces the player and reveals the share and delete menu items. Previous, next and track
 * completion all move through files by position, using currentFile as the anchor.
 */
package info.hijo.vocalremover;

import app.media.PlaylistEntry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SavedFilesActivity extends androidx.appcompat.app.AppCompatActivity implements SavedFileListener {
    /**
     * Records that a file was picked, so that a menu built after the pick keeps share and delete
     * visible.
     */
    boolean shareEnabled;
    boolean deleteEnabled;

    /**
     * The file last passed to playFile; null until a row is picked. Share and delete act on it.
     */
    PlaylistEntry currentFile;
    /**
     * Raw list of PlaylistEntry shared with the adapter, so clearing or removing entries here
     * changes the list once notifyDataSetChanged is called.
     */
    List files = new ArrayList();
    SavedFilesAdapter fileAdapter;
    private MediaPlayer mediaPlayer;
    private final android.os.Handler handler = new android.os.Handler();
    ListView fileList;
    ImageView playButton;
    TextView currentTimeText;
    TextView durationText;
    SeekBar seekBar;
    ImageView previousButton;
    ImageView nextButton;
    AdView adView;
    MenuItem shareItem;
    MenuItem deleteItem;
    /**
     * True while the user drags the seek bar. It lets drag changes seek the player and stops the
     * progress loop from moving the thumb.
     */
    boolean isSeeking;
    /**
     * Returns the resource id that a theme attribute points to, so the play and pause icons follow
     * the current theme.
     */
    private int resolveThemeAttribute(int attrId) {
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }
    /**
     * Deletion happens only from the positive button; the negative button just closes the dialog.
     */
    private void confirmDelete(PlaylistEntry target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_file);
        builder.setMessage(R.string.delete_confirmation_message);
        builder.setPositiveButton(R.string.delete_yes, (dialog, which) -> deleteFile(target, dialog, which));
        builder.setNegativeButton(R.string.delete_no, null);
        builder.show();
    }
    /**
     * An entry is removed from the list only if its file exists and File.delete succeeds;
     * otherwise it stays. Any exception is recorded by the crash reporter and logged instead of
     * ending the screen.
     */
    private void deleteFile(PlaylistEntry target, DialogInterface dialog, int which) {
        try {
            File savedFile = new File(target.path);
            if ( savedFile.exists() ) {
                // Playback is stopped and the player released before the file is removed, so the
                // player is no longer playing it and play has nothing left to start.
                if ( this.mediaPlayer != null ) {
                    if ( this.mediaPlayer.isPlaying() == true ) {
                        this.mediaPlayer.pause();
                        this.showPlayIcon();
                    }
                    this.mediaPlayer.stop();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                if ( savedFile.delete() ) {
                    this.files.remove(target);
                    this.fileAdapter.notifyDataSetChanged();
                    // Hiding the items keeps share and delete from being used again on the entry
                    // that was just removed.
                    this.deleteItem.setVisible(false);
                    this.shareItem.setVisible(false);
                }
            }
        } catch(Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("VocalRemoverTAG", e.toString());
        }
    }
    private void onPlayClick(View view) {
        this.togglePlayback();
    }
    private void onPreviousClick(View view) {
        // Both a player and a current file are required, so this does nothing before the first
        // pick or after a delete has released the player.
        if ( this.mediaPlayer != null && this.currentFile != null ) {
            PlaylistEntry previous = this.findPreviousFile(this.currentFile);
            // null means the current file is first in the list or no longer in it.
            if ( previous != null )
                this.playFile(previous);
        }
    }
    private void onNextClick(View view) {
        if ( this.mediaPlayer != null && this.currentFile != null ) {
            PlaylistEntry next = this.findNextFile(this.currentFile);
            if ( next != null )
                this.playFile(next);
        }
    }
    private boolean onShareItemClick(MenuItem item) {
        this.shareFile(this.currentFile);
        return true;
    }
    private boolean onDeleteItemClick(MenuItem item) {
        this.confirmDelete(this.currentFile);
        return true;
    }
    /**
     * Auto-advance: when a file ends, the next one starts; after the last file, playback stops and
     * the play icon is shown.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        PlaylistEntry next = this.findNextFile(this.currentFile);
        if ( next != null ) {
            this.playFile(next);
        } else {
            this.showPlayIcon();
        }
    }
    private void showPauseIcon() {
        this.playButton.setImageResource(this.resolveThemeAttribute(R.attr.pauseIcon));
    }
    private void showPlayIcon() {
        this.playButton.setImageResource(this.resolveThemeAttribute(R.attr.playIcon));
    }
    /**
     * Linear scan that stops one short of the end, because the last file has no successor.
     * Matching uses compareIdentity. Example: with files A, B, C and target B, i = 1 matches and C
     * is returned; target C is never compared, so the result is null.
     */
    private PlaylistEntry findNextFile(PlaylistEntry target) {
        PlaylistEntry next = null;
        for ( int i = 0; i < this.files.size() - 1; i++ ) {
            PlaylistEntry candidate = (PlaylistEntry) this.files.get(i);
            if ( candidate.compareIdentity(target) == 0 ) {
                next = (PlaylistEntry) this.files.get(i + 1);
                break;
            }
        }
        return next;
    }
    /**
     * Starts at index 1 because the first file has no predecessor. Example: with A, B, C, target C
     * matches at i = 2 and returns B; target A returns null.
     */
    private PlaylistEntry findPreviousFile(PlaylistEntry target) {
        PlaylistEntry previous = null;
        for ( int i = 1; i < this.files.size(); i++ ) {
            PlaylistEntry candidate = (PlaylistEntry) this.files.get(i);
            if ( candidate.compareIdentity(target) == 0 ) {
                previous = (PlaylistEntry) this.files.get(i - 1);
                break;
            }
        }
        return previous;
    }
    /**
     * Sets checked on each entry that matches target and clears it on every other entry, then
     * redraws so the highlight moves to that row.
     */
    private void markSelected(PlaylistEntry target) {
        for ( int i = 0; i < this.files.size(); i++ ) {
            PlaylistEntry candidate = (PlaylistEntry) this.files.get(i);
            candidate.checked = (candidate.compareIdentity(target) == 0);
        }
        this.fileAdapter.notifyDataSetChanged();
    }
    /**
     * Pauses playback, then exposes the file through FileProvider with authority package name plus
     * ".provider", which must match the provider declared in the manifest.
     */
    private void shareFile(PlaylistEntry entry) {
        if ( entry != null ) {
            try {
                if ( mediaPlayer != null && mediaPlayer.isPlaying() )
                    mediaPlayer.pause();
                // getUriForFile throws IllegalArgumentException for a path outside the provider's
                // configured paths; the catch below records and logs it.
                Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", new File(entry.path));
                // Create and start the share intent with the saved file.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("audio/mp4");
                startActivity(Intent.createChooser(shareIntent, "Share Saved File."));
            } catch(Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("VocalRemoverTAG", e.toString());
            }
        }
    }
    private void playFile(PlaylistEntry target) {
        this.markSelected(target);
        this.currentFile = target;
        // The previous track is stopped and released before it is replaced, so two files never
        // play at once.
        if ( mediaPlayer != null ) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
        }
        // MediaPlayer.create returns an already prepared player, or null if preparation fails;
        // with null, play, previous and next do nothing.
        this.mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(target.path)));
        if ( this.mediaPlayer != null ) {
            // Each new player gets its own completion listener, which is what drives auto-advance.
            this.mediaPlayer.setOnCompletionListener(player -> this.onPlaybackCompleted(player));
            this.mediaPlayer.start();
            this.showPauseIcon();
        }
    }
    /**
     * Does nothing until a file has been played successfully.
     */
    private void togglePlayback() {
        if ( mediaPlayer != null ) {
            if ( mediaPlayer.isPlaying() ) {
                this.mediaPlayer.pause();
                this.showPlayIcon();
            } else {
                this.mediaPlayer.start();
                this.showPauseIcon();
            }
        }
    }
    /**
     * Rebuilds files from every direct entry of the external files directory, with id set to the
     * entry's index in the listFiles result. listFiles returns null when the directory cannot be
     * read, which leaves the list empty.
     */
    private void loadFiles() {
        File outputDir = new File(this.getExternalFilesDir(null), "");
        File[] saved = outputDir.listFiles();

        this.files.clear();
        if ( saved != null && saved.length > 0 ) {
            for ( int i = 0; i < saved.length; i++ ) {
                PlaylistEntry clipFile = new PlaylistEntry();
                clipFile.id = i;
                clipFile.title = saved[i].getName();
                // Playback, share and delete all read the full path.
                clipFile.path = saved[i].getPath();
                clipFile.album = "";
                clipFile.checked = false;
                this.files.add(clipFile);
            }
        }
    }
    /**
     * This runs every 100 ms for the life of the activity and reschedules even when nothing is
     * playing. onDestroy removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying() == true) {
                int position = mediaPlayer.getCurrentPosition();
                // Formats milliseconds as minutes and remaining seconds. Example: 125000 ms gives
                // toMinutes 2 and toSeconds 125 minus 120 = 5, shown as " 2:05" because %2d pads
                // the minutes to width two.
                currentTimeText.setText(String.format("%2d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(position),
                        TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))));

                int duration = mediaPlayer.getDuration();
                durationText.setText(String.format("%2d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));

                // While the user drags, the bar is left alone so the thumb does not jump back
                // under the finger.
                if ( isSeeking == false ) {
                    seekBar.setMax(duration);
                    seekBar.setProgress(position);
                }
            }
            // Reschedules itself unconditionally; only removeCallbacks in onDestroy stops the
            // loop.
            handler.postDelayed(this, 100);
        }
    };
    /**
     * An ad is requested only with ad consent and when the layout contains the ad view.
     */
    public void reloadAd() {
        if ( MainActivity.adsConsented == true && adView != null ) {
            AdRequest adReq = new AdRequest.Builder().build();
            adView.loadAd(adReq);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_saved_file);

        Toolbar appToolbar = this.findViewById(R.id.savedFileToolbar);
        this.setSupportActionBar(appToolbar);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if ( actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        this.fileAdapter = new SavedFilesAdapter(this, this.files);
        this.fileAdapter.listener = this;

        this.fileList = this.findViewById(R.id.savedFileList);
        this.playButton = this.findViewById(R.id.clipPlaybackPlayButton);
        this.currentTimeText = this.findViewById(R.id.clipCurrentTime);
        this.durationText = this.findViewById(R.id.clipDuration);
        this.seekBar = this.findViewById(R.id.clipPlaybackSeekBar);
        this.adView = this.findViewById(R.id.clipPlaybackAdView);
        // Seeks only during a user drag. Progress set by the update loop arrives while isSeeking
        // is false, so those updates never move the player.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null && isSeeking == true)
                    mediaPlayer.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
            }
        });
        this.playButton.setOnClickListener(view -> this.onPlayClick(view));
        this.previousButton = this.findViewById(R.id.clipPlaybackPreviousButton);
        this.previousButton.setOnClickListener(view -> this.onPreviousClick(view));
        this.nextButton = this.findViewById(R.id.clipPlaybackNextButton);
        this.nextButton.setOnClickListener(view -> this.onNextClick(view));

        this.fileList.setAdapter(this.fileAdapter);
        // Files are loaded after the adapter is attached, then notifyDataSetChanged makes them
        // appear.
        this.loadFiles();
        this.fileAdapter.notifyDataSetChanged();

        // The first tick comes 100 ms after creation and reschedules itself from then on.
        this.handler.postDelayed(this.progressUpdater, 100);
        this.reloadAd();
    }
    @Override
    protected void onDestroy() {
        // The progress loop and the player end with the screen.
        this.handler.removeCallbacks(this.progressUpdater);
        if ( this.mediaPlayer != null )
            this.mediaPlayer.release();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_saved_file, menu);
        // Finds both items by id and keeps them, so onFileSelected and deleteFile can show or hide
        // them later.
        for ( int i = 0; i < menu.size(); i++ ) {
            if ( menu.getItem(i).getItemId() == R.id.shareClipFileAction) {
                this.shareItem = menu.getItem(i);
                if ( this.shareItem != null )
                    this.shareItem.setOnMenuItemClickListener(item -> this.onShareItemClick(item));
            } else if ( menu.getItem(i).getItemId() == R.id.deleteClipFileAction) {
                this.deleteItem = menu.getItem(i);
                if ( this.deleteItem != null )
                    this.deleteItem.setOnMenuItemClickListener(item -> this.onDeleteItemClick(item));
            }
        }
        // Share and delete stay hidden until a file is picked; the enabled flags keep them visible
        // when the menu is rebuilt after a pick.
        if ( this.shareEnabled == false && menu.size() > 0 && this.shareItem != null )
            this.shareItem.setVisible(false);
        if ( this.deleteEnabled == false && menu.size() > 0 && this.deleteItem != null )
            this.deleteItem.setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other id, including the Up arrow, closes the screen.
        if ( item.getItemId() == R.id.shareClipFileAction) {
            this.shareFile(this.currentFile);
        } else {
            this.finish();
        }
        return true;
    }
    @Override
    public void onFileSelected(PlaylistEntry file) {
        this.playFile(file);
        if ( this.shareItem != null ) {
            this.shareEnabled = true;
            this.shareItem.setVisible(true);
        }
        if ( this.deleteItem != null ) {
            this.deleteEnabled = true;
            this.deleteItem.setVisible(true);
        }
    }
}

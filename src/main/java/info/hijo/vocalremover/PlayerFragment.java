/*
 * Shows the state of a VocalRemover playback session and passes the user's controls back to it.
 * onCreateView binds the views, wires the play/pause, previous/next and seek handlers, fills the
 * filter parameter list, registers the fragment as VocalRemover.playbackListener and paints the
 * current track; ads load there only if consent was already given. Progress, track-loaded and
 * completion reports are each posted to the UI thread through runOnUiThread, which drops them when
 * there is no activity or no view yet. All playback state read or changed here (running, paused,
 * the file, track metadata, filter settings) lives in VocalRemover's static fields, not in the
 * fragment.
 */
package info.hijo.vocalremover;

import app.media.AlbumItem;
import app.media.PlaybackQueue;
import app.media.Song;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Player tab: the current track's title, artist and art, position and seek bar, play/pause,
 * previous/next track of the current album, and the vocal filter's parameters. VocalRemover calls
 * it back as its playbackListener, off the UI thread.
 */
public class PlayerFragment extends Fragment implements ProgressListener {
    private TextView titleText;
    private TextView artistText;
    private TextView positionText;
    private TextView lengthText;
    private ImageView albumArtView;
    private ImageView playButton;
    private SeekBar seekBar;
    private AdView adView;
    /**
     * Null until initAds runs; loadAds does nothing while this or adView is null, so the request
     * goes out only once both the consent step and the view exist.
     */
    private AdRequest adRequest;
    /**
     * True while the user drags the seek bar, so progress reports leave the thumb alone.
     */
    private boolean isSeeking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        titleText = view.findViewById(R.id.trackTitle);
        artistText = view.findViewById(R.id.trackArtist);
        positionText = view.findViewById(R.id.trackPosition);
        lengthText = view.findViewById(R.id.trackLength);
        albumArtView = view.findViewById(R.id.albumArt);
        playButton = view.findViewById(R.id.playPauseButton);
        seekBar = view.findViewById(R.id.trackSeekBar);
        adView = view.findViewById(R.id.playerAdView);
        playButton.setOnClickListener(v -> togglePlayback());
        // Steps of -1 and +1 pick the previous and next song of the current album; selectNeighbour
        // ignores a step that would leave the album.
        view.findViewById(R.id.previousTrackButton).setOnClickListener(v -> selectNeighbour(-1));
        view.findViewById(R.id.nextTrackButton).setOnClickListener(v -> selectNeighbour(1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Cleared before seeking so the next progress report moves the thumb again.
                isSeeking = false;
                // The bar counts milliseconds (onProgress fills it with microseconds / 1000), so
                // multiplying by 1000 gives microseconds back, e.g. progress 61500 seeks to
                // 61,500,000 µs; the long literal keeps the product out of int overflow.
                VocalRemover.seekTo(bar.getProgress() * 1000L, getContext());
            }
        });
        ExpandableListView parameterList = view.findViewById(R.id.playbackParameterList);
        parameterList.setAdapter(new FilterParameterAdapter());
        // Registered before showTrack, so reports from a session already running start updating
        // these views at once; a later instance replaces this one as the listener.
        VocalRemover.playbackListener = this;
        showTrack();
        if (MainActivity.adsConsented) {
            initAds();
            loadAds();
        }
        return view;
    }

    /**
     * Called once consent is given; the view may not exist yet, so loadAds waits for it.
     */
    public void initAds() {
        // Only builds the request; nothing is sent until loadAds.
        adRequest = new AdRequest.Builder().build();
    }

    public void loadAds() {
        if (adView != null && adRequest != null) {
            adView.loadAd(adRequest);
        }
    }

    private void togglePlayback() {
        // A running session just flips the paused flag; with no session but a file still set, a
        // new session starts from the beginning; with no file at all the tap returns early and the
        // icon stays as it is.
        if (VocalRemover.running) {
            VocalRemover.paused = !VocalRemover.paused;
        } else if (VocalRemover.fileUri != null || VocalRemover.filePath != null) {
            // The track has ended: play it again from the start.
            VocalRemover.paused = false;
            VocalRemover.startPlayback(getContext());
        } else {
            return;
        }
        // paused true shows the play icon, false the pause icon.
        showPlayState(VocalRemover.paused);
    }

    /**
     * Hands the neighbour of the current song in its album to MainActivity, so the type check and
     * the ad step apply as for a tapped track.
     */
    private void selectNeighbour(int step) {
        PlaybackQueue queue = PlaybackQueue.instance;
        AlbumItem album = queue.currentAlbum;
        int index = queue.currentSongIndex();
        // Nothing happens without a current album, with a negative index, or when the neighbour
        // falls outside album.songs; e.g. at index 0 a step of -1 gives -1 and is dropped.
        if (album != null && index >= 0 && index + step >= 0 && index + step < album.songs.size()) {
            ((TrackCallback) requireActivity()).onTrackSelected((Song) album.songs.get(index + step));
        }
    }

    private void showPlayState(boolean showPlay) {
        TypedValue icon = new TypedValue();
        // The icons are theme attributes, so resolving them with resolveRefs true yields the
        // drawable id of the active theme.
        requireActivity().getTheme().resolveAttribute(showPlay ? R.attr.playIcon : R.attr.pauseIcon, icon, true);
        playButton.setImageResource(icon.resourceId);
    }

    private void showTrack() {
        titleText.setText(VocalRemover.trackTitle);
        artistText.setText(VocalRemover.trackArtist);
        if (VocalRemover.albumArt != null) {
            albumArtView.setImageBitmap(VocalRemover.albumArt);
        } else {
            albumArtView.setImageResource(R.mipmap.ic_launcher);
        }
    }

    private static String formatTime(long us) {
        // Microseconds to m:ss with the seconds truncated, e.g. 185,000,000 µs is 185 s and prints
        // 3:05; minutes don't roll into hours, so 3,700 s prints 61:40.
        long seconds = us / 1000000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        // playButton is set only in onCreateView, so a report that comes before the view exists,
        // or when the fragment has no activity, is dropped instead of touching null views.
        if (activity != null && playButton != null) {
            activity.runOnUiThread(action);
        }
    }

    @Override
    public void onProgress(long positionUs, long durationUs) {
        runOnUiThread(() -> {
            // The time labels update even while the user drags; only the thumb is held back.
            positionText.setText(formatTime(positionUs));
            lengthText.setText(formatTime(durationUs));
            if (!isSeeking) {
                // Max and progress are in milliseconds, e.g. a 61,000,000 µs track gets max 61000
                // and a 1.5 s position gives progress 1500.
                seekBar.setMax((int) (durationUs / 1000));
                seekBar.setProgress((int) (positionUs / 1000));
            }
            // Repainted on every report so the icon follows pauses made from anywhere.
            showPlayState(VocalRemover.paused);
        });
    }

    /**
     * The track's metadata has been read.
     */
    @Override
    public void onTrackLoaded() {
        runOnUiThread(this::showTrack);
    }

    /**
     * Playback has reached the end of the track.
     */
    @Override
    public void onPlaybackComplete() {
        // Shows the play icon; a tap then goes through togglePlayback, which starts the track
        // again when the session is no longer running.
        runOnUiThread(() -> showPlayState(true));
    }

    /**
     * One group, the vocal filter, with two children: the on/off switch and the strength bar.
     */
    private class FilterParameterAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 2;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getString(R.string.vocal_filter);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child object is only its position; getChildView picks the row kind from
            // childPosition.
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, and the group and child counts are fixed, so they never change
            // meaning.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new TextView is built for each call; padding is in pixels.
            TextView title = new TextView(parent.getContext());
            title.setText(R.string.vocal_filter);
            title.setPadding(32, 32, 32, 32);
            return title;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child 0 is the switch; any other child position gets the strength bar.
            if (childPosition == 0) {
                SwitchCompat filterSwitch = new SwitchCompat(parent.getContext());
                filterSwitch.setText(R.string.filter_enabled);
                filterSwitch.setPadding(32, 16, 32, 16);
                // Read from VocalRemover each time the row is built, so collapsing and expanding
                // shows the current flag.
                filterSwitch.setChecked(VocalRemover.filterEnabled);
                // The listener is attached after setChecked, so building the row doesn't call
                // setFilterEnabled.
                filterSwitch.setOnCheckedChangeListener((button, checked) -> VocalRemover.setFilterEnabled(checked));
                return filterSwitch;
            }
            SeekBar strengthBar = new SeekBar(parent.getContext());
            strengthBar.setContentDescription(getString(R.string.filter_strength));
            strengthBar.setPadding(32, 16, 32, 16);
            // Strength runs from 0 to 10 in steps of one.
            strengthBar.setMax(10);
            strengthBar.setProgress(VocalRemover.strength);
            // Attached after setProgress, so building the row doesn't call setStrength with the
            // value it just read.
            strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Applied on every change during the drag, not only on release.
                    VocalRemover.setStrength(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            return strengthBar;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}

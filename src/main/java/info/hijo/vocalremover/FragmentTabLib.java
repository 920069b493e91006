/*
 * Shows the library as an expandable album list and polls the static load flags to swap a progress
 * bar for the list or a status message. onCreateView builds the adapter over
 * PlaybackQueue.instance, registers itself as the adapter's click listener, and calls updateStatus
 * once. From then on, updateStatus rechecks isLoaded on the UI thread every second through
 * scheduleStatusUpdate until isLoaded is true. A track tapped in the adapter comes back to
 * onTrackSelected, which passes it on to the static callback.
 */
package info.hijo.vocalremover;

import app.media.PlaybackQueue;
import app.media.Song;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentTabLib extends Fragment implements TrackClickListener {
    /**
     * These static load-state flags are shared by all instances and polled by updateStatus.
     */
    static boolean isLoaded;
    static boolean isFailed;
    static boolean isEmpty;
    /**
     * Receives tracks picked in the list and is shared by every instance; taps are dropped while
     * it is null.
     */
    static TrackCallback callback;
    private ExpandableListView listView;
    private TrackExpandableAdapter adapter;
    private ProgressBar progressBar;
    private TextView statusText;
    private AdView adView;
    private List items = new ArrayList();

    /**
     * Each of these view helpers does nothing when its view was not found in the layout, so a
     * status check never throws on a missing widget.
     */
    private void hideProgress() {
        if ( progressBar != null )
            progressBar.setVisibility(View.GONE);
    }
    private void hideStatus() {
        if ( statusText != null )
            statusText.setVisibility(View.GONE);
    }
    private void refreshAdapter() {
        if ( adapter != null )
            adapter.notifyDataSetChanged();
    }
    private void showErrorStatus() {
        if ( statusText != null ) {
            statusText.setText(R.string.track_loading_error);
            statusText.setVisibility(View.VISIBLE);
        }
    }
    private void showEmptyStatus() {
        if ( statusText != null ) {
            statusText.setText(R.string.there_is_no_tracks_in_the_library);
            statusText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * This is a one-shot run after 1 s, with a new Timer per call that the run cancels, so its
     * thread ends. Polling repeats only because updateStatus reschedules itself while isLoaded
     * is false.
     */
    private void scheduleStatusUpdate() {
        Log.d("VocalRemoverTAG", "FTL:startUpdateTimer()");

        // A fresh timer is created for each call because the task cancels its own timer once it
        // has run.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() { timer.cancel(); updateStatus(); }
        };
        timer.schedule(timerTask, 1000);
    }
    private void updateStatus() {
        Log.d("VocalRemoverTAG", "FTL:updateStatus()");
        // getActivity is null once the fragment is detached; then nothing is posted and no further
        // check is scheduled, so the polling chain stops.
        Activity activity = FragmentTabLib.this.getActivity();
        if ( activity != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    // A failure takes precedence over an empty result, and only a successful
                    // non-empty load refreshes the list. Example: isLoaded true, isFailed false,
                    // isEmpty true shows the no-tracks text and leaves the list untouched.
                    if ( isLoaded == true ) {
                        FragmentTabLib.this.hideProgress();
                        if ( isFailed ) {
                            FragmentTabLib.this.showErrorStatus();
                        } else if ( isEmpty ) {
                            FragmentTabLib.this.showEmptyStatus();
                        } else {
                            FragmentTabLib.this.refreshAdapter();
                            FragmentTabLib.this.hideStatus();
                        }
                    } else {
                        // Still loading, so check again in one second.
                        FragmentTabLib.this.scheduleStatusUpdate();
                    }
                }
            });
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("FTL:onCreateView()");
        View view = inflater.inflate(R.layout.fragment_tab_library, container, false);
        listView = view.findViewById(R.id.albumList);
        // The adapter reads its albums from the shared PlaybackQueue, so the list shows whatever
        // the queue holds when refreshAdapter runs.
        adapter = new TrackExpandableAdapter(getActivity(), PlaybackQueue.instance, items);
        adapter.listener = this;
        listView.setAdapter(adapter);
        adView = view.findViewById(R.id.fragment_album_list_adview);
        // An ad is requested only when the user has given ad consent and the layout contains the
        // ad view.
        if ( MainActivity.adsConsented == true && adView != null ) {
            AdRequest adReq = new AdRequest.Builder().build();
            adView.loadAd(adReq);
        }

        progressBar = view.findViewById(R.id.fragment_tab_library_progressBar);
        statusText = view.findViewById(R.id.fragment_tab_library_statusText);
        // Runs after the progress bar and status text are looked up, so that a load which has
        // already finished is shown at once.
        updateStatus();
        Log.d("VocalRemoverTAG", "FTLcreateView");
        return view;
    }
    @Override
    public void onTrackSelected(Song track) {
        if ( callback != null ) {
            callback.onTrackSelected(track);
        }
    }
    /**
     * Unlike onCreateView, this requests an ad whenever the ad view exists and does not check
     * MainActivity.adsConsented.
     */
    public void reloadAd() {
        if ( adView != null ) {
            AdRequest adReq = new AdRequest.Builder().build();
            adView.loadAd(adReq);
        }
    }
}

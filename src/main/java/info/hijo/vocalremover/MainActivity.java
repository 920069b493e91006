/*
 * Hosts the app's main screen: a library tab and a player tab in a pager, a navigation drawer, the
 * ad-consent and interstitial flow, storage permission with library loading, incoming shared
 * audio, and export of processed audio to an .m4a file. A chosen track is stored in VocalRemover's
 * static fields, then goes through showInterstitialAd and continueAfterAd to playSong. A save goes
 * from promptSaveAs through showSaveAsDialog and saveFile to startSaving, and VocalRemover reports
 * back through onPercent, onDone and onError, which move their UI work onto the UI thread. Shared
 * state lives in static fields of VocalRemover, FragmentTabLib and PlaybackQueue.instance.
 * onCreate starts consent and a background library load, and incoming audio sets sendAudioPending
 * so playback waits until ad loading settles.
 */
package info.hijo.vocalremover;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.media.MediaLibrary;
import app.media.PlaybackQueue;
import app.media.Song;
import app.media.TabPagerAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity
        implements MessageListener, TrackCallback,
        NavigationView.OnNavigationItemSelectedListener, ProcessCallback{

    /**
     * Set to true by startAds. Nothing in this class sets it back to false.
     */
    static boolean adsConsented;
    /**
     * Starts at the epoch, so the first showInterstitialAd sees a very large elapsed time. Being
     * static, the 300-second spacing between ads also holds across activity restarts.
     */
    public static Date lastAdShownTime = new Date(0);
    private ViewPager viewPager;
    /**
     * Created with the activity and added to the pager as index 0 in setupTabs.
     */
    FragmentTabLib libraryTab = new FragmentTabLib();
    /**
     * Filled from the save-as dialog. saveFile sanitizes it and may add the extension, and the
     * rename path shows it again.
     */
    String saveFileName;
    String saveErrorReason;
    String playbackError;
    /**
     * Created in startSaving, updated by onPercent and dismissed by onDone or onError.
     */
    ProgressDialog progressDialog;
    /**
     * Pager index 1. playSong, playSendAudio and handleBackPress rely on that index.
     */
    PlayerFragment playerTab = new PlayerFragment();
    PowerManager powerManager;
    /**
     * Held only while encoding runs. onDone or onError releases it, and otherwise the 30-minute
     * timeout does.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Null until an ad loads, and again after a load failure. showInterstitialAd then skips
     * straight to playback.
     */
    InterstitialAd interstitialAd;
    /**
     * Set when playSong runs without window focus. onWindowFocusChanged then moves to index 1
     * once and clears it.
     */
    boolean pendingPagerScroll = false;
    /**
     * Mirrors the last value passed to onWindowFocusChanged. playSong reads it to choose between
     * scrolling now and deferring.
     */
    boolean hasWindowFocus = false;
    /**
     * Derived from the night preference by updateNightMode. "1" maps to false and any other number
     * to true.
     */
    boolean nightMode = false;
    /**
     * Controls whether onCreateOptionsMenu shows the first menu item. Set on every path that
     * starts or queues a track.
     */
    boolean hasSong = false;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private FirebaseAnalytics analytics;
    /**
     * True while incoming ACTION_VIEW/ACTION_SEND audio waits for ad loading. It stops
     * loadLibrary from marking the library loaded and lets delayedPlaySendAudio start playback.
     */
    boolean sendAudioPending = false;
    private ConsentInformation consentInformation;
    /**
     * Makes startAds run once, although both requestConsent and onConsentFormDismissed can call it.
     */
    private final AtomicBoolean adsStarted = new AtomicBoolean(false);
    /**
     * Zero makes the first back press on the library tab always show the exit toast.
     */
    private long lastBackPressTime = 0;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    Toast toast;


    private void showAboutDialog() {
        FirebaseCrashlytics.getInstance().log("ShowAboutDialog()");
        String versionName = getString(R.string.app_version);
        String msg = "\n\n";
        msg += versionName + "\n";
        msg += getString(R.string.app_copyright) + "\n\n";

        SpannableStringBuilder ss = new SpannableStringBuilder();
        SpannableString spWelcome = new SpannableString(getString(R.string.app_description));
        spWelcome.setSpan(new RelativeSizeSpan(1.5f), 0, spWelcome.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.append(spWelcome);
        SpannableString sp = new SpannableString(msg);
        Linkify.addLinks(sp, Linkify.WEB_URLS);
        ss.append(sp);
        SpannableString license = new SpannableString(getString(R.string.app_licence));
        // The whole licence string becomes one tappable link to the licence URL resource.
        license.setSpan(new URLSpan(getString(R.string.app_licence_url)), 0, license.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.append(license);

        TextView tv = new TextView(this);
        tv.setText(ss, TextView.BufferType.SPANNABLE);
        tv.setPadding(50, 50, 50, 70);
        tv.setTextSize(16f);
        // Without a link movement method, the URL spans would draw but not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setView(tv);
        alert.setCancelable(true);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alert.show();
    }


    private void openSavedFiles() {
        Intent i = new Intent(this, SavedFilesActivity.class);
        // Request code 5 has no case in onActivityResult, so the returned result only reaches
        // super.
        startActivityForResult(i, 5);
    }

    /**
     * Clears the task and relaunches with the same intent. The new instance runs onCreate again
     * and applies the changed default night mode before its views are built.
     */
    private void restartActivity() {
        finish();
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Runs on the background thread started in onCreate. That is why the rationale dialog is
     * posted with runOnUiThread. Below API 30 (R) it asks for write access, from 30 up to 32 for
     * read access, and from 33 (TIRAMISU) for audio-media access. Request code 2 matches
     * onRequestPermissionsResult and PermissionRationaleListener. If already granted, loadLibrary
     * runs directly on this thread.
     */
    private void checkStoragePermission() {
        String permission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permission= Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permission=Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission=Manifest.permission.READ_MEDIA_AUDIO;
        }

        int hasReadStoragePermission = ContextCompat
                .checkSelfPermission(this, permission);
        if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED)
        {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                Log.d("VocalRemoverTAG", "Show an explanation to the user.");
                runOnUiThread(new PermissionRationale(this, permission));
            } else {
                Log.d("VocalRemoverTAG", "No explanation needed; request the permission.");
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        2);
            }
        }
        else
        {
            Log.d("VocalRemoverTAG", "Permission has already been granted");
            loadLibrary();
        }
    }

    private void requestConsent() {
        Log.d("VocalRemoverTAG", "checkForConsent()");

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The update is asynchronous. On success the consent form is loaded, and a failure is only
        // logged.
        consentInformation.requestConsentInfoUpdate(this, params, () -> loadConsentForm(), error -> logConsentError(error));

        // This check runs right away on consent stored from an earlier session, before the update
        // above completes. If the form's dismissal later also calls startAds, the adsStarted guard
        // absorbs the second call.
        if (consentInformation.canRequestAds()) {
            // Consent has already been gathered.
            startAds();
        }
    }


    /**
     * The adapter is attached before the fragments are added, so notifyDataSetChanged is needed
     * for the pager to pick them up. tabLayout then takes its tab titles from the adapter.
     */
    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        pagerAdapter.addFragment(libraryTab, getString(R.string.tab_library));
        pagerAdapter.addFragment(playerTab, getString(R.string.tab_player));
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);

    }

    private void continueAfterAd() {
        // Called after the interstitial is dismissed or when none is shown.
        loadInterstitialAd();
        playSong();

    }

    /**
     * Both ad-load outcomes call this, so incoming audio waits until loading settles either way.
     * Without consent for ads, onConsentFormDismissed calls it instead.
     * It sleeps one second on the calling thread before posting. Setting isLoaded releases the
     * library tab that loadLibrary left unloaded while sendAudioPending was true.
     */
    private void delayedPlaySendAudio() {
        if (sendAudioPending) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    FragmentTabLib.isLoaded = true;
                    playSendAudio();
                }
            });

        }

    }

    /**
     * Runs when the consent form closes, or when no form was needed. An error is only logged, and
     * the flow still continues to the canRequestAds decision.
     */
    private void onConsentFormDismissed(@Nullable FormError consentError) {
        if (consentError != null) {
            // Consent gathering failed.
            Log.w("VocalRemoverTAG", String.format("%s: %s",
                    consentError.getErrorCode(),
                    consentError.getMessage()));
        }

        // Consent has been gathered.
        if (consentInformation.canRequestAds()) {
            startAds();
        } else {
            // No ad will load, so pending incoming audio plays now.
            delayedPlaySendAudio();
        }
    }

    private void loadConsentForm() {
        // The form is shown only when the consent state requires it. The callback fires in both
        // cases.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                error -> onConsentFormDismissed(error));
    }

    /**
     * Handles a failed consent-info update. Nothing retries it.
     */
    private static void logConsentError(FormError consentError) {
        Log.w("VocalRemoverTAG", String.format("%s: %s",
                consentError.getErrorCode(),
                consentError.getMessage()));

    }

    /**
     * A null error means the privacy options form closed normally, so nothing is logged.
     */
    private static void logConsentFormError(@Nullable FormError formError) {
        if (formError != null) {
            FirebaseCrashlytics.getInstance().log(formError.getMessage());
            Log.d("VocalRemoverTAG", formError.getMessage());
        }
    }


    /**
     * Runs on the background thread when permission was already granted, or on the UI thread from
     * onRequestPermissionsResult. Found songs are grouped into albums on PlaybackQueue.instance.
     * When none are found, isFailed is set and the albums are left as they were.
     */
    private void loadLibrary() {
        Log.d("VocalRemoverTAG", "loadLibrary()");
        FirebaseCrashlytics.getInstance().log("loadLibrary()");
        MediaLibrary mediaLibrary = new MediaLibrary(this);
        List<Song> songs = mediaLibrary.loadSongs();

        if (!songs.isEmpty()) {
            PlaybackQueue.instance.albums = mediaLibrary.groupByAlbum(songs);
            FragmentTabLib.isFailed = false;
            Log.d("VocalRemoverTAG", "Load Completed. Found:" + songs.size() + " songs.");
        } else {
            Log.d("VocalRemoverTAG", "No music found.");
            FragmentTabLib.isFailed = true;
        }
        // While incoming audio is pending, isLoaded stays false until delayedPlaySendAudio sets
        // it.
        if (!sendAudioPending) {
            FragmentTabLib.isLoaded = true;
        }

    }

    /**
     * The preference is stored as a numeric string. "1" (the default) gives invertSelection false,
     * and any other number gives true, so "2" gives true. A non-numeric value throws
     * NumberFormatException from parseInt.
     */
    private void updateVocalOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String mode = prefs.getString(this.getString(R.string.vocal_only_key), "1");

        int intMode = Integer.parseInt(mode);
        boolean newState;
        if (intMode == 1) {
            newState = false;
        } else {
            newState = true;
        }
        VocalRemover.invertSelection = newState;
    }

    /**
     * Same mapping as updateVocalOnly, but the result goes to the nightMode field. The caller then
     * applies it.
     */
    private void updateNightMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String mode = prefs.getString(this.getString(R.string.night_key), "1");

        int intMode = Integer.parseInt(mode);
        boolean newState;
        if (intMode == 1) {
            newState = false;
        } else {
            newState = true;
        }
        this.nightMode = newState;
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore. For example, "AC/DC: Live?" becomes
     * "AC_DC_ Live_". Other characters pass through unchanged.
     */
    private String sanitizeFileName(String str) {

        return str.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Asynchronous. Both outcomes call delayedPlaySendAudio. On success the ad gets a dismissal
     * callback, so closing it leads to continueAfterAd and playback.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest =
                new AdRequest.Builder().build();

        String adUnitId = getString(R.string.interstitial_ad_id);
        InterstitialAd.load(this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        MainActivity.this.interstitialAd = null;
                        Log.d("VocalRemoverTAG", loadAdError.toString());
                        delayedPlaySendAudio();
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        useLoadedAd(ad);
                    }

                    public void useLoadedAd(InterstitialAd interstitialAd) {
                        MainActivity.this.interstitialAd = interstitialAd;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                continueAfterAd();
                            }
                        });

                        Log.i("VocalRemoverTAG", "onAdLoaded");
                        delayedPlaySendAudio();
                    }
                });
    }

    private void saveFile() {
        FirebaseCrashlytics.getInstance().log("saveFile()");
        // Sanitizes again, since a name typed into the dialog has not been cleaned.
        saveFileName = sanitizeFileName(saveFileName);

        // The check is case-sensitive. "song" becomes "song.m4a", "song.m4a" stays as it is, and
        // "song.M4A" becomes "song.M4A.m4a".
        if (!saveFileName.endsWith(".m4a")) {
            saveFileName += ".m4a";
        }

        // Saved in the app-specific external files directory, which needs no storage permission.
        File file = new File(getExternalFilesDir(null), saveFileName);
        Log.d("VocalRemoverTAG", "Save file name:" + file.getAbsolutePath());
        // When the file exists, Replace deletes it and then saves. A failed delete goes to
        // onError. Rename reopens the dialog with the sanitized name. The return keeps the save
        // from starting while the dialog is open.
        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_file_exists_title);
            String message = getString(R.string.save_file_exists);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.replace,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            VocalRemover.outputFileName = file.getAbsolutePath();
                            if (file.delete()) {
                                startSaving();
                            } else {
                                onError(getString(R.string.m4a_save_file_fail));
                            }
                        }
                    });
            builder.setNegativeButton(R.string.rename,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showSaveAsDialog(saveFileName);
                        }
                    });
            builder.show();
            return;
        }
        VocalRemover.outputFileName = file.getAbsolutePath();
        startSaving();
    }

    /**
     * Static, and called in onCreate before any ad request is built. It registers the listed
     * device as a test device for every later ad request.
     */
    public static void initMobileAds() {
        List<String> testDeviceIds = Arrays.asList("4FB729E8014500CB00B50B7E1B3D3D3E");
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

    }

    private void pickAudioFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 1 is handled in onActivityResult, which starts playback of the picked file.
        startActivityForResult(intent, 1);
    }

    private void showInterstitialAd() {
        FirebaseCrashlytics.getInstance().log("showInterstitialAds()");

        Date ts = new Date(System.currentTimeMillis());
        // Elapsed time in whole seconds. An ad shown 200 seconds ago gives 200, which is not over
        // 300, so playback continues with no ad.
        long elapsed = (ts.getTime() - lastAdShownTime.getTime()) / 1000;

        if (interstitialAd != null && elapsed > 300) {
            // Recorded before showing, so a quick second selection falls within the 300-second
            // window. Once an ad is shown, playback resumes only through its dismissal callback.
            lastAdShownTime=ts;
            interstitialAd.show(this);
        } else {
            continueAfterAd();
        }
    }

    private void startAds() {
        // getAndSet returns the old value, so only the first caller gets past this check. Later
        // calls from the consent flow return here.
        if (adsStarted.getAndSet(true)) {
            return;
        }
        Log.d("VocalRemoverTAG", "Showing Consented ads.");
        adsConsented = true;

        // Request an ad
        loadInterstitialAd();

        if (libraryTab != null) {
            libraryTab.reloadAd();
        }

        if (playerTab != null) {
            playerTab.initAds();
            playerTab.loadAds();
        }
    }

    private void promptSaveAs() {
        FirebaseCrashlytics.getInstance().log("showSaveAsDialog()");
        // A track exists if either a non-empty file path is set, or URI mode is on with a URI set.
        // Otherwise the user only gets a message.
        if (((VocalRemover.filePath != null) && (!VocalRemover.filePath.isEmpty())) || ((VocalRemover.useUri) && (VocalRemover.fileUri != null))) {
            String artist;
            if ((VocalRemover.trackArtist != null) && (!VocalRemover.trackArtist.isEmpty())) {
                // The suggested name comes from the artist. "A/B" becomes "A_B.m4a", and a missing
                // artist gives "song.m4a".
                artist = sanitizeFileName(VocalRemover.trackArtist);
            } else {
                artist = "song";
            }
            String saveAsFileName = artist + ".m4a";
            showSaveAsDialog(saveAsFileName);

        } else {
            showMessage(R.string.save_file_no_track);
        }
    }

    /**
     * An empty name is dropped silently. Any other name goes to saveFile, which sanitizes it
     * again.
     */
    private void showSaveAsDialog(String s) {
        FirebaseCrashlytics.getInstance().log("showSaveAsDialog(s):" + s);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.save_as_title);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(s);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveFileName = input.getText().toString();
                        if (!saveFileName.isEmpty()) {
                            saveFile();
                        }
                    }
                });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    private void startSaving() {

        // Crash reports then carry the output path and strength of the export that was running.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("startSaveFile()");
        crashlytics.setCustomKey("saveFileName", VocalRemover.outputFileName);
        crashlytics.setCustomKey("vrLevel", VocalRemover.strength);
        // The dialog cannot be cancelled and runs from 0 to 100, matching the percentages
        // onPercent receives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.save_as_title);
        progressDialog.setMessage(getResources().getString(R.string.saving_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running while the screen is off, so encoding
            // continues.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VocalRemover:WakeLockTag");
            wakeLock.acquire(30 * 60 * 1000L /*30min*/);
        }
        // Encoding starts last, after the dialog exists, so the first onPercent call finds
        // progressDialog set.
        VocalRemover.startEncoding(this);
    }

    @Override
    public void onPercent(int percent) {

        // May be called from the encoding thread, so the update is posted to the UI thread. The
        // null check covers calls made before startSaving created the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(percent);
                }
            }
        });
    }

    void handleIncomingAudio(Uri audioUri) {
        FirebaseCrashlytics.getInstance().log("handleSendAudio");
        // A null URI is ignored. A supported type is stored in URI mode, and playback is left to
        // the ad-load callbacks. An unsupported type shows its MIME type in a dialog.
        if (audioUri != null) {
            String mimeType = VocalRemover.getMimeType(audioUri, this);

            if (VocalRemover.isAudioTypeSupported(mimeType)) {
                VocalRemover.fileUri = audioUri;
                VocalRemover.useUri = true;
                sendAudioPending = true;
            } else {
                showPlaybackUnsupported(mimeType);
            }
        }
    }

    /**
     * Stores the current song and album and reveals the save menu item. showInterstitialAd then
     * reaches playSong, directly or through the ad path.
     */
    @Override
    public void onTrackSelected(@NonNull Song song) {
        FirebaseCrashlytics.getInstance().log("songSelected");
        Log.d("VocalRemoverTAG", "Song Selected:" + song.title);

        String mimeType = VocalRemover.getMimeType(song.uri, this);
        if ((VocalRemover.isAudioTypeSupported(mimeType))) {

            VocalRemover.fileUri = song.uri;
            VocalRemover.useUri = true;
            PlaybackQueue queue = PlaybackQueue.instance;
            queue.currentSong = song;
            // Looks up the album by the song's album id so the player tab can show the current
            // album.
            queue.currentAlbum = queue.findAlbumById(song.albumId);
            // Stays paused until playSong clears it, which may happen only after an ad is
            // dismissed.
            VocalRemover.paused = true;
            hasSong = true;
            invalidateOptionsMenu();
            showInterstitialAd();
        } else {
            showPlaybackUnsupported(mimeType);
        }
    }

    /**
     * Steps in order: close the drawer, else go from the player tab to the library, else apply the
     * double-press exit. A press at 0 ms shows the toast, a press at 1500 ms finishes, and a press
     * at 2500 ms would show the toast again.
     */
    public void handleBackPress() {
        long now = System.currentTimeMillis();

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (viewPager.getCurrentItem() == 1) {
                viewPager.setCurrentItem(0);
            } else {
                if (now - lastBackPressTime > 2000) {
                    toast = Toast.makeText(this, R.string.back_once, Toast.LENGTH_SHORT);
                    toast.show();
                    lastBackPressTime = now;
                } else {
                    super.finish();
                }
            }
        }
    }

    void playSendAudio() {
        FirebaseCrashlytics.getInstance().log("playSendAudio()");
        if (viewPager != null) {
            // The null check covers a call before setupTabs has assigned the pager.
            viewPager.setCurrentItem(1);
        }
        hasSong = true;
        invalidateOptionsMenu();
        showInterstitialAd();
        // The flag is cleared only after the ad check has run, so loadLibrary sees it until then.
        sendAudioPending = false;

    }

    /**
     * Unpauses and starts playback. It moves to the player tab at once only if the window has
     * focus. Otherwise it sets pendingPagerScroll, and onWindowFocusChanged does the move. An
     * exception from the pager is recorded in Crashlytics instead of being thrown.
     */
    public void playSong() {
        FirebaseCrashlytics.getInstance().log("playSong()");
        VocalRemover.paused = false;
        VocalRemover.startPlayback(this);
        if (hasWindowFocus) {
            try {
                viewPager.setCurrentItem(1, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            pendingPagerScroll = true;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_tab1) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.nav_tab2) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.nav_saved) {
            openSavedFiles();
        } else if (id == R.id.nav_import_file) {
            pickAudioFile();
        } else if (id == R.id.nav_settings) {

            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingsIntent, 4);
        } else if (id == R.id.nav_about) {

            showAboutDialog();
        } else {
            return false;
        }

        drawerLayout.closeDrawer(GravityCompat.START, true);
        return true;
    }

    public void showCompletedMessage() {
        FirebaseCrashlytics.getInstance().log("showCompletedMessage()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save_completed_title);
        String message_open = getString(R.string.save_completed_message);
        builder.setMessage(message_open);
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Open goes to the saved-files list, so the user can find the exported file.
                openSavedFiles();
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });

        builder.show();
    }

    @Override
    public void onMessage(String str) {
        FirebaseCrashlytics.getInstance().log("showPlaybackError(str)");
        playbackError = str;
        runOnUiThread(new Runnable() {
            public void run() {
                showMessageDialog(getString(R.string.playback_error) + "\n" + playbackError);

            }
        });

    }

    public void showMessage(int strResourceId) {
        showMessageDialog(getString(strResourceId));
    }

    public void showMessageDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setTitle(R.string.app_name);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Skips the dialog while the activity is finishing, since a dialog cannot be attached to a
        // closing window.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Logs the same ExportFile event as onError, with success set to true, so both outcomes share
     * one analytics event. The UI cleanup is posted to the UI thread because the encoder may call
     * this from another thread.
     */
    @Override
    public void onDone() {
        FirebaseCrashlytics.getInstance().log("audioSaveCompleted()");
        Bundle event = new Bundle();
        event.putInt("vrLevel", VocalRemover.strength);
        event.putBoolean("isVocalOnly", VocalRemover.invertSelection);
        event.putBoolean("isVR", VocalRemover.filterEnabled);
        event.putBoolean("success", true);
        event.putString("reason", "success");
        analytics.logEvent("ExportFile", event);
        runOnUiThread(new Runnable() {
            public void run() {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showCompletedMessage();
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            case 1:
                // A picked file plays right away, with no MIME check and no interstitial, and the
                // pager moves to the player tab.
                if (resultCode == Activity.RESULT_OK) {

                    Uri audioUri = intent.getData();
                    VocalRemover.fileUri = audioUri;
                    VocalRemover.useUri = true;
                    VocalRemover.paused = false;
                    VocalRemover.startPlayback(this);
                    hasSong = true;
                    invalidateOptionsMenu();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1);
                    }
                }
                break;
            case 4:
                // Result code 3 from the settings screen re-opens the consent form.
                if (resultCode == 3) {
                    UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> logConsentFormError(formError));
                }
                break;
        }
        // Every request code, including unhandled ones such as 5, also reaches super.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is applied before super.onCreate, so the activity is created with the
        // chosen theme.
        updateNightMode();
        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        // Test-device configuration is set before requestConsent can start any ad loading.
        initMobileAds();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView nav = findViewById(R.id.navView);
        nav.setNavigationItemSelectedListener(this);

        setupTabs();
        // Registers this activity for playback errors and for save progress and results.
        VocalRemover.errorListener = this;
        VocalRemover.progressListener = this;

        FragmentTabLib.callback = this;
        requestConsent();

        // These flags are static, so they are reset before the loader thread starts. Without this,
        // values left from a previous instance, such as after restartActivity, would carry over.
        FragmentTabLib.isLoaded = false;
        FragmentTabLib.isFailed = false;
        FragmentTabLib.isEmpty = false;
        Runnable runnable = () -> checkStoragePermission();
        new Thread(runnable).start();

        //Handle incoming audio file
        Intent intent = getIntent();
        String action = intent.getAction();
        String dataStr = intent.getDataString();
        // ACTION_VIEW carries the audio as the intent data. ACTION_SEND carries it in
        // EXTRA_STREAM.
        if (Intent.ACTION_VIEW.equals(action) && dataStr != null) {
            Log.d("VocalRemoverTAG", "Intent ACTION_VIEW");
            handleIncomingAudio(intent.getData());
        }
        if (Intent.ACTION_SEND.equals(action)) {
            Log.d("VocalRemoverTAG", "Intent ACTION_SEND");
            handleIncomingAudio(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        //Settings preference listener
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key != null) {
                    if (key.equals(getString(R.string.vocal_only_key))) {
                        updateVocalOnly();

                    } else if (key.equals(getString(R.string.night_key))) {
                        boolean lastMode = nightMode;
                        updateNightMode();
                        if (nightMode != lastMode) {
                            restartActivity();
                        }
                    }
                }
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Applies the stored vocal-only setting at start, since the listener reacts only to later
        // changes.
        updateVocalOnly();


        // The callback is always enabled, so every back press goes to handleBackPress.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Hides the first menu item until a song has been chosen. invalidateOptionsMenu calls
        // elsewhere rebuild the menu, which runs this check again.
        if (!hasSong && menu.size() > 0) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The drawer toggle handles the toolbar's navigation button before any menu id is checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == R.id.action_save_as) {
            promptSaveAs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        FirebaseCrashlytics.getInstance().log("onPause()");
        super.onPause();
        // Tells VocalRemover that the activity is no longer in the foreground. onResume clears the
        // flag.
        VocalRemover.inBackground = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handle Permission granted/rejected
        switch (requestCode) {
            // Request code 2 comes both from checkStoragePermission and from the rationale dialog.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    Log.d("VocalRemoverTAG", "Permission Granted, Loading Library.");
                    loadLibrary();
                } else {
                    // Permission is denied
                    Log.d("VocalRemoverTAG", "Permission Denied.");
                    // A denial or a cancelled request (empty arrays) marks the library as empty
                    // and loaded, so the library tab stops waiting.
                    FragmentTabLib.isEmpty = true;
                    FragmentTabLib.isLoaded = true;
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        FirebaseCrashlytics.getInstance().log("onResume()");
        super.onResume();
        VocalRemover.inBackground = false;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ExpandableListView playbackList = findViewById(R.id.playbackParameterList);
        if (playbackList != null) {
            // Place the group indicator near the right edge of the list
            int groupIndicatorLeft = playbackList.getRight() - 100;
            int groupIndicatorRight = playbackList.getWidth();
            super.onWindowFocusChanged(hasFocus);
            playbackList.setIndicatorBoundsRelative(groupIndicatorLeft,groupIndicatorRight);

        }
        // Completes a tab move that playSong deferred because the window had no focus. The flag is
        // cleared so the move happens only once.
        if (hasFocus && pendingPagerScroll) {
            try {
                viewPager.setCurrentItem(1, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            pendingPagerScroll = false;
        }
        hasWindowFocus = hasFocus;

    }

    /**
     * Stores the MIME type in a field and posts the dialog with runOnUiThread, so it can be called
     * from any thread.
     */
    public void showPlaybackUnsupported(String mimeType) {
        FirebaseCrashlytics.getInstance().log("showPlaybackUnsupported(str):" + mimeType);
        playbackError = mimeType;

        runOnUiThread(new Runnable() {
            public void run() {
                showMessageDialog(getString(R.string.playback_unsupported) + "\n" + playbackError);
            }
        });
    }

    /**
     * Reached from the encoder, and from saveFile when the old file cannot be deleted, in which
     * case no save has started. The null and isHeld checks cover that case. The event uses the
     * same name as onDone, with success false and the reason string.
     */
    @Override
    public void onError(String str) {
        FirebaseCrashlytics.getInstance().log("audioSaveFailed():" + str);
        Bundle event = new Bundle();
        event.putInt("vrLevel", VocalRemover.strength);
        event.putBoolean("isVocalOnly", VocalRemover.invertSelection);
        event.putBoolean("isVR", VocalRemover.filterEnabled);
        event.putBoolean("success", false);
        event.putString("reason", str);
        analytics.logEvent("ExportFile", event);
        saveErrorReason = str;
        runOnUiThread(new Runnable() {
            public void run() {
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showMessageDialog(getString(R.string.m4a_save_file_failed) + "\n" + saveErrorReason);
            }
        });


    }
}

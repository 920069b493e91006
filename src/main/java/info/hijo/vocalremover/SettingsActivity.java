/*
 * Hosts the preference screen. A tap on the ads consent preference finishes the activity with
 * result code 3 for whichever activity started it. onCreate reads the stored consent status into
 * consentRequired, then places SettingsFragment in the frame layout. Any options item, including
 * Up, closes the activity.
 */
package info.hijo.vocalremover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    boolean consentRequired = false;
    /**
     * Reads the consent status string, defaulting to "1" when it is unset. A value of 1 makes
     * consentRequired false and any other number makes it true; for example, "0" gives true. A
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    private void loadConsentSetting() {
        Context context = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String consentStatus = sp.getString(getString(R.string.ads_consent_status), "1");
        int consent = Integer.parseInt(consentStatus);
        if ( consent == 1 )
            consentRequired = false;
        else
            consentRequired = true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("SA:onCreate()");
        this.loadConsentSetting();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar appToolbar = this.findViewById(R.id.settingsToolbar);
        this.setSupportActionBar(appToolbar);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if ( actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // replace removes any fragment already in the container before adding the new one, so a
        // recreated activity does not stack two settings screens.
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsFrameLayout, new SettingsFragment()).commit();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SettingsActivity.this.finish();
        return true;
    }
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // This key must match the one in root_preferences; if the preference is not found, no
            // handler is attached.
            Preference consentSetting = findPreference("ads_consent_setting");
            if ( consentSetting != null ) {
                consentSetting.setOnPreferenceClickListener(preference -> SettingsFragment.this.onConsentPreferenceClick(preference));
            }
        }
        private boolean onConsentPreferenceClick(Preference preference) {
            boolean eventHandled = false;
            String key = preference.getKey();
            // Acts only for the consent preference; returning false leaves the click to default
            // handling.
            if ( key.equals("ads_consent_setting") ) {
                this.finishWithConsentResult();
                eventHandled = true;
            }
            return eventHandled;
        }
        void finishWithConsentResult() {
            Intent launchedIntent = new Intent();
            Activity currentActivity = this.getActivity();
            if ( currentActivity != null) {
                // The launching activity receives code 3 with an empty intent. Nothing happens if
                // the fragment is already detached.
                currentActivity.setResult(3, launchedIntent);
                currentActivity.finish();
            }
        }
    }
}

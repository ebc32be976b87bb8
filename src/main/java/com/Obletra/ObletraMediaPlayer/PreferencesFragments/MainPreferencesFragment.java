/*
 * Shows the top-level settings, fills in the version summary and passes clicks on the log viewer
 * entry to the host activity. onAttach captures the activity as a Callback. onPreferenceClick then
 * calls it with LogViewerPreferencesFragment.LOG_VIEWER_ID so the host can open the nested screen.
 */
package com.Obletra.ObletraMediaPlayer.PreferencesFragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.Obletra.ObletraMediaPlayer.BuildConfig;
import com.Obletra.ObletraMediaPlayer.R;

/**
 * Main preferences fragment.
 */
public class MainPreferencesFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    /**
     * Implemented by the host activity; it receives the id of the nested screen to open.
     */
    public interface Callback {
        void onNestedPreferenceSelected(int preferenceResourceId);
    }

    private static final String LOG_VIEWER_KEY = "view_logs";

    private static final String TAG = "MainPreferences";

    private Callback mCallback;

    private String getAppVersion() {
        String version;

        try {
            // Version name, flavor and build type
            version = String.format("%s %s %s", BuildConfig.VERSION_NAME,
                    "acme",
                    BuildConfig.BUILD_TYPE);
        } catch (Exception e) {
            version = "Unknown";
        }

        return version;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement Callback, or attaching throws IllegalStateException; this sets
        // mCallback before any click can arrive.
        if (activity instanceof Callback)
            mCallback = (Callback)activity;
        else
            throw new IllegalStateException("Owner must implement URLCallback interface");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(LOG_VIEWER_KEY).setOnPreferenceClickListener(this);
        findPreference("application_version").setSummary(getAppVersion());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(LOG_VIEWER_KEY))
            mCallback.onNestedPreferenceSelected(LogViewerPreferencesFragment.LOG_VIEWER_ID);

        // Returning false leaves the click unconsumed, so the preference's default handling still
        // runs.
        return false;
    }
}

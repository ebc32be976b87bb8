/*
 * Lists the app's log files as preferences and copies the text of a chosen file to the clipboard.
 * newInstance stores a screen id in the fragment arguments. onCreate passes that id to
 * checkPreferenceResource, which inflates the log viewer XML and adds one entry per file only for
 * LOG_VIEWER_ID. Clicking an entry lists the files again, finds the one with that title, reads it
 * and hands the text to copyLogs.
 */
package com.Obletra.ObletraMediaPlayer.PreferencesFragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.Obletra.ObletraMediaPlayer.R;
import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.util.FileLogStorage;
import com.Obletra.VideoPlayer.util.LogStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Fragment for viewing log files.
 */
public class LogViewerPreferencesFragment extends PreferenceFragment {

    /**
     * Screen id given to newInstance and forwarded by MainPreferencesFragment; any other value
     * leaves the screen without preferences.
     */
    public static final int LOG_VIEWER_ID = 1;

    private static final String TAG = "LogViewerPreferences";

    /**
     * Bundle key under which newInstance stores the screen id and checkPreferenceResource reads it
     * back.
     */
    private static final String TAG_KEY = "LOG_VIEWER";

    /**
     * Static, so every instance of this fragment shares one storage object.
     */
    private static LogStorage logStorage = new FileLogStorage();

    /**
     * A null file array adds nothing. Otherwise each file becomes one entry, appended after the
     * entries from the XML resource.
     */
    private void attachLogFilesToSettings() {
        File[] logFiles = logStorage.listLogFiles(getActivity());
        if (logFiles != null) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            for (int i = 0; i < logFiles.length; i++) {
                Preference preference = new Preference(getActivity());

                // For i = 0 the key is log_file_01, and for i = 2 it is log_file_21.
                preference.setKey("log_file_" + i + "1");
                preference.setTitle(logFiles[i].getName());
                // Uses integer division by 1000, so a 2500-byte file shows as 2 KB and any file
                // under 1000 bytes shows as 0 KB.
                preference.setSummary((logFiles[i].length() / 1000) + " KB");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The title holds the file name, and selectLog matches against that name.
                        selectLog(preference.getTitle().toString());
                        return false;
                    }
                });
                preferenceScreen.addPreference(preference);
            }
        }
    }

    private void checkPreferenceResource() {
        // Reads the id stored by newInstance, so the fragment has to be created through that
        // factory.
        switch (getArguments().getInt(TAG_KEY)) {
            case LOG_VIEWER_ID:
                addPreferencesFromResource(R.xml.preferences_log_viewer);
                attachLogFilesToSettings();
                break;
            default:
                break;
        }
    }

    private void copyLogs(String logText) {
        Logger.debug(TAG, "Copying logs to the clipboard.");

        ClipboardManager clipboardManager =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // "Media Log" is the clip's label; the log text replaces whatever was on the primary clip.
        ClipData clip = ClipData.newPlainText("Media Log", logText);
        clipboardManager.setPrimaryClip(clip);
    }

    public static LogViewerPreferencesFragment newInstance(int logViewerId) {
        LogViewerPreferencesFragment fragment = new LogViewerPreferencesFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_KEY, logViewerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Matches by exact file name and stops at the first match. Each line is joined back with a
     * newline, so the copied text ends with one. On an IOException the error is logged, and
     * neither the copy nor the toast happens.
     */
    private void selectLog(String logFileName) {
        File[] logFiles = logStorage.listLogFiles(getActivity());
        for (File logFile : logFiles) {
            if (logFile.getName().equals(logFileName)) {
                StringBuilder text = new StringBuilder();

                try {
                    BufferedReader reader = new BufferedReader(new FileReader(logFile));
                    String line;

                    try {
                        while ((line = reader.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                    } finally {
                        // Closed whether or not readLine throws.
                        reader.close();
                    }
                    copyLogs(text.toString());

                    Toast toast = Toast.makeText(getActivity(), "Log file copied to clipboard.",
                            Toast.LENGTH_SHORT);

                    toast.show();
                } catch (IOException e) {
                    Logger.debug(TAG, "Error reading file: ", e);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPreferenceResource();
    }
}

/*
 * Covers the settings screen and diagnostic logs: the overflow menu opening PreferencesActivity,
 * the log viewer listing files from the private "logs" directory newest first and copying one to
 * the clipboard, and the diagnostics switch deciding whether pausing the player saves a log. The
 * log helper writes fixture files with backdated times so ordering and purging can be checked.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.Obletra.ObletraMediaPlayer.PreferencesFragments.LogViewerPreferencesFragment;
import com.Obletra.ObletraMediaPlayer.PreferencesFragments.MainPreferencesFragment;
import com.Obletra.VideoPlayer.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLogsTest {

    @Rule
    public final AppRun run = new AppRun();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the text and sets the modified time minutesAgo minutes back, e.g. 10 gives 600000 ms
     * earlier.
     */
    private File log(String name, String text, long minutesAgo) throws IOException {
        File file = new File(context.getDir("logs", Context.MODE_PRIVATE), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000);
        return file;
    }

    /**
     * The settings activity swaps fragments in fragment_container; returns the current one.
     */
    private static Fragment shown(PreferencesActivity settings) {
        return settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Calls the click listener directly, then runs 100 ms for any posted work.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Device.runFor(100);
    }

    @Test
    public void overflowMenuOpensTheSettingsAndTheLogViewerListsAndCopiesLogs() throws IOException {
        log("older.txt", "first log", 10);
        // new char[2500] is all '\0', replaced by 'x', so the file is 2500 bytes, listed as "2
        // KB".
        log("newer.txt", new String(new char[2500]).replace('\0', 'x'), 5);
        MovieActivity activity = run.start(run.link("feature.mp4", "title=Feature"));
        // The menu item starts PreferencesActivity; the captured intent is used to build it below.
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, started).setup();
        PreferencesActivity settings = controller.get();
        PreferenceFragment main = (PreferenceFragment) shown(settings);
        assertTrue(main instanceof MainPreferencesFragment);
        assertEquals("1.6.2.142 acme release", main.findPreference("application_version").getSummary());
        assertFalse(((CheckBoxPreference) main.findPreference("diagnostics")).isChecked());

        click(main.findPreference("view_logs"));
        PreferenceFragment viewer = (PreferenceFragment) shown(settings);
        assertTrue(viewer instanceof LogViewerPreferencesFragment);
        // One entry per file, newest (5 minutes old) first.
        assertEquals(2, viewer.getPreferenceScreen().getPreferenceCount());
        Preference newest = viewer.getPreferenceScreen().getPreference(0);
        assertEquals("newer.txt", newest.getTitle());
        assertEquals("2 KB", newest.getSummary());
        assertEquals("older.txt", viewer.getPreferenceScreen().getPreference(1).getTitle());

        click(viewer.getPreferenceScreen().getPreference(1));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text ends in a newline although the file has none.
        assertEquals("first log\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Log file copied to clipboard.", ShadowToast.getTextOfLatestToast());

        // After recreation the log viewer is still current, and back returns to the main fragment.
        settings = controller.recreate().get();
        assertTrue(shown(settings) instanceof LogViewerPreferencesFragment);
        settings.onBackPressed();
        Device.runFor(100);
        assertTrue(shown(settings) instanceof MainPreferencesFragment);
    }

    @Test
    public void withDiagnosticsOnPausingThePlayerSavesTheLogPurgesTheOldestAndClearsTheLogger() throws IOException {
        // Diagnostics are switched on with commit so the value is stored before the activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("diagnostics", true).commit();
        Set<File> oldest = new HashSet<File>();
        // Twelve files from 100 to 89 minutes old; i = 0, 1 and 2 are the three oldest.
        for (int i = 0; i < 12; i++) {
            File file = log("old-" + i + ".txt", "old", 100 - i);
            if (i < 3) {
                oldest.add(file);
            }
        }
        run.start(run.link("feature.mp4", "title=Feature"));
        Device.runFor(1500);
        // Pausing saves the session log as a new file, making 13; the three oldest are purged,
        // leaving 10.
        run.controller.pause();

        File[] logs = context.getDir("logs", Context.MODE_PRIVATE).listFiles();
        assertEquals(10, logs.length);
        for (File file : logs) {
            assertFalse(oldest.contains(file));
        }
        // The one file not named "old-" is the saved log, in "D/Tag: message" form.
        String saved = "";
        for (File file : logs) {
            if (!file.getName().startsWith("old-")) {
                saved = new String(java.nio.file.Files.readAllBytes(file.toPath()));
            }
        }
        assertTrue(saved.contains("D/MovieActivity: MovieActivity onCreate"));
        // Saving also empties the in-memory logger.
        assertFalse(Logger.getLogContents().contains("MovieActivity onCreate"));
    }

    @Test
    public void withDiagnosticsOffNothingIsSavedAndTheViewerIsEmpty() {
        run.start(run.link("feature.mp4", "title=Feature"));
        Device.runFor(1500);
        run.controller.pause();
        // Diagnostics are off by default, so pausing writes no file.
        assertEquals(0, context.getDir("logs", Context.MODE_PRIVATE).listFiles().length);

        // Opened without an intent; the log viewer then shows no entries.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(((PreferenceFragment) shown(settings)).findPreference("view_logs"));
        assertEquals(0, ((PreferenceFragment) shown(settings)).getPreferenceScreen().getPreferenceCount());
    }
}

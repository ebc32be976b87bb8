package com.Obletra.ObletraMediaPlayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.Obletra.ObletraMediaPlayer.PreferencesFragments.LogViewerPreferencesFragment;
import com.Obletra.ObletraMediaPlayer.PreferencesFragments.MainPreferencesFragment;

/**
 * Activity which displays the settings screen which is used to configure the player.
 * <p>
 * Nested settings are shown in their own fragment.
 */
public class PreferencesActivity extends AppCompatActivity
        implements MainPreferencesFragment.Callback {
    private static final String TAG = "PreferenceActivity";
    private static final String TAG_NESTED = "TAG_NESTED";

    @Override
    public void onBackPressed() {
        // Back first pops a nested preferences screen and leaves the activity only when the back
        // stack is empty.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_activity);

        // After a configuration change the fragment manager restores the shown fragment and its
        // back stack.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new MainPreferencesFragment())
                    .commit();
        }
    }

    /**
     * Each selection adds one back stack entry. TAG_NESTED serves as both the fragment tag and the
     * entry name, so repeated selections stack.
     */
    @Override
    public void onNestedPreferenceSelected(int resId) {
        // Show the nested fragment and push it on to the back stack.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, LogViewerPreferencesFragment.newInstance(resId), TAG_NESTED)
                .addToBackStack(TAG_NESTED)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        int id = menuItem.getItemId();

        // Home pops only when a nested screen is shown. Otherwise default handling applies.
        if (id == android.R.id.home && getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }
}

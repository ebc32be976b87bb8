/*
 * Base for optional license-system support. isSupported reports false. setupMarlin always throws
 * an Exception whose message is the localized marlin_not_supported string. A subclass must
 * override both to enable support. MarlinListener carries a single flag saying whether playback
 * should continue.
 */
package com.Obletra.VideoPlayer.playback;

import android.content.Context;
import android.widget.TextView;

import com.Obletra.VideoPlayer.ResourceIds;
import com.Obletra.VideoPlayer.VideoPlayerControls;

public abstract class MarlinSupport {
    public interface MarlinListener {
        void onMarlinChecked(boolean shouldContinue);
    }
    public void setupMarlin(Context context, VideoPlayerControls.ErrorListener errorListener, TextView licenseDisplay, MarlinListener marlinListener) throws Exception {
        throw new Exception(context.getString(ResourceIds.StringIds.marlin_not_supported));
    }

    public boolean isSupported() {
        return false;
    }
}

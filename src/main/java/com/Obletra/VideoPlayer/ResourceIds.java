/*
 * Gathers the R string and color ids that playback uses into nested classes, so callers refer to
 * them by group.
 */
package com.Obletra.VideoPlayer;

/**
 * Resource ids used by the playback classes.
 */
public final class ResourceIds {

    public static final class StringIds {
        public static final int marlin_not_supported = R.string.marlin_not_supported;
    }

    public static final class SubtitleColors {
        public static final int subtitleBackgroundColor = R.color.subtitleBackgroundColor;
        public static final int subtitleTextColor = R.color.subtitleTextColor;
    }
}

package com.Obletra.VideoPlayer.controls;

import com.Obletra.VideoPlayer.playback.CencUtils;
import com.Obletra.VideoPlayer.MediaPlayerWrapper;

/**
 * Availability checks for the remote control buttons. A null player counts as unavailable for
 * every control.
 */
public class ControlAvailability {
    public static boolean isCaptionUnavailable(MediaPlayerWrapper player) {
        if (player == null) return true;

        if (player.getSubtitleTracks() != null && player.getSubtitleTracks().getLength() > 0) {
            return false; // Subtitle tracks are present
        }

        if (CencUtils.hasSubtitles(player.getExoPlayer())) {
            return false; // Subtitles are reported for the source
        }

        return true; // No subtitles available
    }


    public static boolean isAudioLanguageUnavailable(MediaPlayerWrapper player) {
        // This is unavailable only when there are at most one audio track, at most one audio
        // language, and the source does not report several audio languages.
        return player == null || (player.getVideoTracks() == null || player.getVideoTracks().getLength() <= 1) &&
                (player.getLanguageList() == null || player.getLanguageList().size() <= 1) &&
               !CencUtils.hasMultipleAudioLanguages(player.getExoPlayer());
    }
}

package com.Obletra.VideoPlayer;

import android.view.View;

/**
 * Gives overlays such as the subtitles the state of the player they are drawn over.
 */
public class OverlayController {

    private final VideoPlayerControls player;

    /**
     * Only the player is kept.
     */
    public OverlayController(View root, VideoPlayerControls player) {
        this.player = player;
    }

    /**
     * The player's position in milliseconds.
     */
    public int getPosition() {
        // Read on each call, so callers that poll it see the current position.
        return player.getCurrentPosition();
    }
}

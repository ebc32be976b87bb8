package com.Obletra.VideoPlayer;

/**
 * Holds the player view that the fragment currently drives.
 */
class ViewBinder {

    private VideoPlayerControls boundView;

    /**
     * Replaces any earlier view; only the latest bound one is kept.
     */
    void bind(VideoPlayerControls view) {
        Logger.debug("ViewBinder", "bind() called with: view = [" + view + "]");
        boundView = view;
    }
}

/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.h;

import android.widget.MediaController;

import com.a.a.a.h_2;

/** A MediaController.MediaPlayerControl over a player. */
public class m implements MediaController.MediaPlayerControl {
    private final h_2 player;

    public m(h_2 player) {
        this.player = player;
    }

    @Override
    public void start() {
        player.a(true);
    }

    @Override
    public void pause() {
        player.a(false);
    }

    @Override
    public int getDuration() {
        return (int) player.d();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.e();
    }

    @Override
    public void seekTo(int positionMs) {
        player.a((long) positionMs);
    }

    @Override
    public boolean isPlaying() {
        return player.b();
    }

    @Override
    public int getBufferPercentage() {
        return player.g();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * This returns 0. ExoPlayer's control throws UnsupportedOperationException here.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }
}

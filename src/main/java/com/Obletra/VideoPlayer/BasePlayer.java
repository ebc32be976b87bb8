package com.Obletra.VideoPlayer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * An overlay drawn over a player view: playerView is the overlay's own layout, added to
 * container by the subclass. It is shown for a time and then hidden again.
 */
public abstract class BasePlayer {

	protected Context context;
	protected View playerView;
	protected RelativeLayout container;
	protected MediaPlayerWrapper player;
	public boolean pinned;

	/**
	 * Bound to the looper of the thread that creates the overlay, so instances must be made on a
	 * thread with one, normally the main thread.
	 */
	private final Handler hideHandler = new Handler();
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public BasePlayer(Context context, MediaPlayerWrapper pPlayer) {
		this.context = context;
		this.player = pPlayer;
	}

	/**
	 * Restarts the hide timer: each call cancels the pending hide, so the latest call's delay
	 * wins. Does nothing until a subclass sets playerView.
	 */
	public void showFor(int milliseconds) {
		if (playerView != null) {
			playerView.setVisibility(View.VISIBLE);
			hideHandler.removeCallbacks(hideRunnable);
			hideHandler.postDelayed(hideRunnable, milliseconds);
		}
	}

	/**
	 * Cancels the timer first, so a hide posted by an earlier show cannot fire after this one.
	 */
	public void hide() {
		hideHandler.removeCallbacks(hideRunnable);
		if (playerView != null) {
			playerView.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isShowing() {
		return playerView != null && playerView.getVisibility() == View.VISIBLE;
	}

	public void setWrapper(MediaPlayerWrapper pPlayer) {
		player = pPlayer;
	}
}

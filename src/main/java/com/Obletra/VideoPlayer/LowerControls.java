/*
 * A horizontal progress bar pinned to the bottom of the container and shown through BasePlayer's
 * timed showFor. While the bar is visible, it polls the wrapper's duration and position every 500
 * ms. setPlayerLayout must run first, because it creates the bar that showFor and updateProgress
 * use.
 */
package com.Obletra.VideoPlayer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A bar at the bottom of the player layout that shows the wrapper's progress while it is shown.
 */
public class LowerControls extends BasePlayer {

	private static final long UPDATE_PERIOD_MS = 500;

	private ProgressBar progressBar;
	private final Handler updateHandler = new Handler();
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	public LowerControls(Context context, MediaPlayerWrapper pPlayer) {
		super(context, pPlayer);
	}

	public void setPlayerLayout(RelativeLayout pContainer) {
		container = pContainer;
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressBar.setVisibility(View.INVISIBLE);
		playerView = progressBar;
		container.addView(progressBar, params);
	}

	@Override
	public void showFor(int milliseconds) {
		// The bar is made visible first, so that the isShowing check in updateProgress below
		// passes.
		super.showFor(milliseconds);
		// Drops any pending update, so that repeated showFor calls keep a single polling loop.
		updateHandler.removeCallbacks(updater);
		updateProgress();
	}

	public void release() {
		updateHandler.removeCallbacks(updater);
	}

	private void updateProgress() {
		// Once hide makes the bar invisible, this check skips the repost and the loop ends by
		// itself.
		if (player != null && isShowing()) {
			progressBar.setMax(player.getDuration());
			progressBar.setProgress(player.getCurrentPosition());
			updateHandler.postDelayed(updater, UPDATE_PERIOD_MS);
		}
	}
}

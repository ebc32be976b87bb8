package com.Obletra.VideoPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Builds a full-size RelativeLayout that starts hidden, adds it to a container supplied by the
 * caller and exposes it as playerView.
 */
public class PlayerOverlay extends BasePlayer {

	private RelativeLayout layout;
	
	private AudioManager audioManager;
	private int savedVolume = -1;
	/**
	 * While another app may duck this one, music volume drops to 20% of its maximum. The level
	 * saved at that moment is restored when focus comes back; a gain without a duck before it
	 * leaves the volume alone. Example: a maximum of 15 gives (int)(15 * .2) = 3.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener =
			new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .2),
						0);
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && savedVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
				savedVolume = -1;
			}
			
		}
	};
	
	public PlayerOverlay(Context context, MediaPlayerWrapper pPlayer) {
		super(context, pPlayer);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@SuppressLint("NewApi")
	private void initLayout() {
		layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// setBackground only exists from API 16, which is why NewApi is suppressed. Older versions
		// need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			layout.setBackground(context.getResources()
					.getDrawable(R.drawable.playerbackground));
		else
			layout.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.playerbackground));

		layout.setVisibility(View.INVISIBLE);

		playerView = layout;
		
		container.addView(layout, mainParams);

	}
	
	/**
	 * container has to be assigned before initLayout adds the layout to it. Each call adds one
	 * more layout.
	 */
	public void setPlayerLayout(RelativeLayout pContainer) {
		container = pContainer;
		initLayout();
	}
	
}

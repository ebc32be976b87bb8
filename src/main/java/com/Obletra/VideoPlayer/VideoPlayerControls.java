package com.Obletra.VideoPlayer;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Playback controls and the listener contracts used by the player.
 */
public interface VideoPlayerControls {

	void setErrorListener(ErrorListener listener);
	void setCompletionListener(CompletionListener listener);
	public void setSeekListener(SeekListener listener, int seekPeriodMs);
    void setSubtitleListener(SubtitleListener listener);
	void setPlaybackListener(RequestParams callback);
	
	int getAudioTrackIndex(boolean refresh);
	
	int getBufferPercentage();
	int getCurrentPosition();
	int getDuration();
	int getVolume();
	boolean isPlaying();
	
	/**
	 * The position is given in milliseconds.
	 */
	void setCurrentPosition(int totalMiliseconds);
	void setVolumeThumbnail(Drawable thumb);
	void setMuted(boolean muted);
	void setAudioLanguageIcon(Drawable audioLanguageIcon);
    void setSubtitleIcon(Drawable subtitleIcon);
	void setCompanyLogoImageView(ImageView button);
	void loadSource(String url, int title, String message, boolean pUseNativeDrm);

	public static interface ErrorListener {
		/**
		 * shouldRetry is a boxed Boolean, so by its type it may arrive as null.
		 */
		void onErrorMessage(String errorMessage, boolean isCritical, Boolean shouldRetry);
		/**
		 * DRM failures arrive as DrmFailure, whose code 599 means the real code could not be read.
		 */
		void onPlayerError(DrmFailure error);
	}

	public static interface CompletionListener {
		void onCompletion();
	}

	public static interface SeekListener {
		public void onSeek(int progress);
	}

    public interface SubtitleListener {
        public void onSubtitle(String text);
        public void onSubtitleCleared();
    }
}

/*
 * Declares what a video player offers its callers: listener registration, initialization, source
 * loading, playback queries and styling of the controls. Four nested callback interfaces report
 * errors, completion, progress offsets and subtitle text back to the caller.
 */
package com.Obletra.VideoPlayer;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface VideoPlayerControls {

	void setErrorListener(ErrorListener listener);
	void setCompletionListener(CompletionListener listener);
	public void setOnProgressOffsetListener(SeekListener listener, int seconds);
    void setSubtitleListener(SubtitleListener listener);
	void initialize(RequestParams settings);
	
	int pause(boolean pause);
	
	int getBufferPercentage();
	int getCurrentPosition();
	int getDuration();
	int stop();
	boolean isPlaying();
	
	void setCurrentPosition(int positionMs);
	void setVolumeThumbnail(Drawable thumb);
	void setControlsEnabled(boolean enabled);
	void setAudioLanguageIcon(Drawable audioLanguageIcon);
    void setSubtitleIcon(Drawable subtitleIcon);
	void setCompanyLogoImageView(ImageView logoImageView);
	/**
	 * startTimeSeconds is in seconds, while setCurrentPosition takes milliseconds.
	 */
	void loadSource(String url, int startTimeSeconds, String title, boolean isBumper);

	public static interface ErrorListener {
		/**
		 * shouldRetry is a boxed Boolean, so implementations may receive null as well as true or
		 * false.
		 */
		void onErrorMessage(String errorMessage, boolean isCritical, Boolean shouldRetry);
		void onPlayerError(DrmFailure error);
	}

	public static interface CompletionListener {
		void onCompletion();
	}

	public static interface SeekListener {
		public void onProgressOffset(int offsetSeconds);
	}

    public interface SubtitleListener {
        public void onSubtitle(String text);
        public void onSubtitleCleared();
    }
}

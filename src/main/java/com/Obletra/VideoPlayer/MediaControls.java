/*
 * Extends the platform MediaController with a row of icon buttons in its top-right corner:
 * subtitles, audio and language settings, and volume. The track lists, icons, wrapper and context
 * come in through setters and are only read when setAnchorView builds the row, so they must be set
 * before it is called. The subtitle and settings clicks open the wrapper's dialogs.
 */
package com.Obletra.VideoPlayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.Obletra.VideoPlayer.playback.CencUtils;
import com.a.a.a.h_2;

import java.util.List;

import org.w3c.dom.NodeList;

/**
 * The on-screen controller, with subtitle, audio language and volume buttons beside the standard
 * ones. A button is only added when there is something to choose.
 */
public class MediaControls extends MediaController {

	private Context context;
	private MediaPlayerWrapper wrapper;
	private h_2 exoPlayer;
	private NodeList videoTracks;
	private NodeList subtitleTracks;
	private List<String> languageList;
	private Drawable volumeThumbnail;
	private Drawable subtitleIcon;
	private Drawable settingsIcon;

	public MediaControls(Context context) {
		super(context);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setMediaWrapper(MediaPlayerWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public void setExoPlayer(h_2 exoPlayer) {
		this.exoPlayer = exoPlayer;
	}

	public void setVideoTracks(NodeList videoTracks) {
		this.videoTracks = videoTracks;
	}

	public void setSubtitleTracks(NodeList subtitleTracks) {
		this.subtitleTracks = subtitleTracks;
	}

	public void setLanguageList(List<String> languageList) {
		this.languageList = languageList;
	}

	public void setVolumeThumbnail(Drawable volumeThumbnail) {
		this.volumeThumbnail = volumeThumbnail;
	}

	public void setSubtitleIcon(Drawable subtitleIcon) {
		this.subtitleIcon = subtitleIcon;
	}

	public void setSettingsIcon(Drawable settingsIcon) {
		this.settingsIcon = settingsIcon;
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		LinearLayout buttons = new LinearLayout(getContext());
		// Subtitles count as available when the subtitle NodeList has at least one entry, or when
		// CencUtils reports some for the value given to setExoPlayer.
		if ((subtitleTracks != null && subtitleTracks.getLength() > 0) || CencUtils.hasSubtitles(exoPlayer)) {
			buttons.addView(createButton(subtitleIcon, new OnClickListener() {
				@Override
				public void onClick(View v) {
					wrapper.showSubtitleDialog();
				}
			}));
		}
		// The settings button appears only when there is a real choice: more than one video track,
		// more than one language, or several audio languages according to CencUtils. A single
		// entry adds no button.
		if ((videoTracks != null && videoTracks.getLength() > 1) || (languageList != null && languageList.size() > 1)
				|| CencUtils.hasMultipleAudioLanguages(exoPlayer)) {
			buttons.addView(createButton(settingsIcon, new OnClickListener() {
				@Override
				public void onClick(View v) {
					wrapper.showAudioDialog();
				}
			}));
		}
		// The volume button is always added, whatever the tracks.
		buttons.addView(createButton(volumeThumbnail, new OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// ADJUST_SAME with FLAG_SHOW_UI leaves the music stream's level unchanged and only
				// shows the system volume panel. It uses the context from setContext, not
				// getContext.
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			}
		}));
		// MediaController is a FrameLayout, so gravity TOP|RIGHT places the button row in its
		// top-right corner.
		addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	private ImageButton createButton(Drawable icon, OnClickListener listener) {
		ImageButton button = new ImageButton(getContext());
		button.setImageDrawable(icon);
		button.setOnClickListener(listener);
		return button;
	}
}

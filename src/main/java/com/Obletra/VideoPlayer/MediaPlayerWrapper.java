/*
 * Wraps two playback backends behind MediaController.MediaPlayerControl: an Android MediaPlayer
 * for URL playback, and the player held in _exoPlayer for DASH manifests. play, playUrl or
 * playDash resets state and starts loading. Readiness then arrives through onPrepared or the
 * _exoPlayer listener, which shows the controls, seeks to the saved start position, fits the view
 * to the video size and hides the loading text. Fields such as _startingPosition, _subtitleIndex,
 * _videoTrackIndex and _surfaceViewY carry state from the load call to the ready callback and on
 * to the track dialogs. Every control method checks _mediaPlayer before _exoPlayer, so when both
 * exist the MediaPlayer wins.
 */
package com.Obletra.VideoPlayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Obletra.VideoPlayer.VideoPlayerControls.CompletionListener;
import com.Obletra.VideoPlayer.VideoPlayerControls.ErrorListener;
import com.Obletra.VideoPlayer.VideoPlayerControls.SubtitleListener;
import com.Obletra.VideoPlayer.util.ResolutionHelper;
import com.Obletra.VideoPlayer.playback.CencPlayer;
import com.a.a.a.g_2;
import com.a.a.a.h_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaPlayerWrapper implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback,
		MediaController.MediaPlayerControl 
{
	/**
	 * XML elements whose "src" and "systemLanguage" attributes describe alternative video sources;
	 * when set, they take precedence over _languageList and _exoPlayer for track names and
	 * selection.
	 */
	private NodeList	_videoTracks;
	/**
	 * Subtitle elements; dialog index n maps to item n-1 because getSubtitleLanguages puts "None"
	 * at index 0.
	 */
	private NodeList	_subtitleTracks;
	/**
	 * Language names used only when _videoTracks is null; choosing a different one goes through
	 * switchPlayback to request new media.
	 */
	private List<String> _languageList;
	private MediaPlayer	_mediaPlayer;
	/**
	 * Assigned only in playDash from cencPlayer.getPlayer(); releasePlayers and prepareForNewMedia
	 * clear it.
	 */
	private h_2		_exoPlayer;
	private Context _context;
	private Activity _activity;
	private String _url;
	/**
	 * Requested start in seconds; _startingPosition holds the same value in milliseconds.
	 */
	private int _startTime;
	private boolean _aspectRatioFixed;
	private MediaControls _mediaControls;
	private PlayerOverlay _upperControls;
	private LowerControls _lowerControls;
	private TextView _loadingView;
	private PlayerView	_playerView;
	/**
	 * Vertical offset from ResolutionHelper.fitVideoToScreen, kept so the view can be put back
	 * after a dialog moves it off screen.
	 */
	private float _surfaceViewY;
	/**
	 * Milliseconds to seek to once the player is ready, e.g. _startTime 90 gives 90000; the ready
	 * handlers may reset it to 0 near the end of the video.
	 */
	private int _startingPosition;
	private CompletionListener _completionListener;
	private ErrorListener _errorListener;
	/**
	 * Non-null from the moment a delayed buffering text is scheduled until hideBuffering clears
	 * it, so showBufferingDelayed never queues a second one.
	 */
	private Runnable	bufferingRunnable;

	private Drawable _volumeThumbnail;
	/**
	 * Lets applySubtitleSelection clear subtitles on a "None" choice only when they are currently
	 * on.
	 */
	protected boolean _subtitlesEnabled;
	private Drawable _subtitleIcon;
	private Drawable _settingsIcon;
	/**
	 * Index into getSubtitleLanguages: 0 means "None", n > 0 means subtitle track n-1.
	 */
	private int	_subtitleIndex;
	/**
	 * Set when a track dialog opens on a non-TV device; the next onSystemUiShown re-hides the
	 * system bars instead of showing controls, then clears it.
	 */
	private boolean _ignoreNextResize;
	/**
	 * Lets onDashReady run once per load even when the ready state is reported again later.
	 */
	private boolean _playerReady;
	private h_2.c _exoListener;
	/**
	 * True from switchPlayback until the next onDashReady, so the near-end check does not discard
	 * the resume position of a language switch.
	 */
	private boolean _switchingPlayback;
	/**
	 * Last percent from onBufferingUpdate; getBufferPercentage reports it only while _mediaPlayer
	 * exists.
	 */
	private int _bufferPercent;
	private SubtitleListener _trackListener;
	/**
	 * Chooses between the pinned upper and lower overlays and the MediaControls bar in
	 * showMediaControls and toggleMediaControls.
	 */
	private boolean _useControlsOverlay;
	private ImageView _posterView;
	/**
	 * Index into getVideoTrackNames with no "None" entry, unlike _subtitleIndex.
	 */
	private int _videoTrackIndex;
	
	/**
	 * Only stores references; no player exists until play or playDash runs.
	 */
	public MediaPlayerWrapper(Context context, PlayerView  view) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper constructor Called");

		_context = context;
		_playerView = view;
		_subtitlesEnabled = false;
		_ignoreNextResize = false;
		_subtitleIndex = 0;
		_videoTrackIndex = 0;
		_aspectRatioFixed = false;
		_playerReady = false;
		_switchingPlayback = false;
		_bufferPercent = 0;

		// With a non-Activity context _activity stays null, and the keep-screen-on flag is then
		// skipped in play and prepareForNewMedia.
		if (_context instanceof Activity) {
			_activity = (Activity) _context;
		}
	}

	/**
	 * Hides only the upper overlay; the lower controls and MediaControls are left as they are.
	 */
	public void onSystemUiHidden() {
		Logger.info("MediaPlayerWrapper", "MediaPlayerWrapper onSystemUIHidden");

		hideUpperControls();
	}

	/**
	 * Reacts to the system bars appearing: it normally shows the controls, but after a track
	 * dialog it hides the bars again.
	 */
	public void onSystemUiShown() {
		if (!_ignoreNextResize) {
			Logger.info("MediaPlayerWrapper", String.format("MediaPlayerWrapper onSystemUIShown. _ignoreNextResize: %s", _ignoreNextResize));
			
			// The countdown is in seconds; the show methods below multiply by 1000, giving 5000 ms
			// here.
			showMediaControls(5);
		} else {
			// One-shot: the flag is cleared here, so only the first reveal after a dialog is
			// suppressed.
			_ignoreNextResize = false;
			_playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	public void setVolumeThumbnail(Drawable thumbnail) {
		Logger.debug("MediaPlayerWrapper", "setVolumeThumbNail called");
		_volumeThumbnail = thumbnail;
	}
	
	public void setPosterView(ImageView posterView) {
		_posterView = posterView;
	}

	public void setLoadingView(TextView loadingView) {
		_loadingView = loadingView;
	}

	public void setCompletionListener(CompletionListener compListener) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper setCompletionListener Called");
		_completionListener = compListener;
	}

	public void setErrorListener(ErrorListener errorListener) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper setErrorListener Called");
		_errorListener = errorListener;
	}
	
	public void setTrackListener(SubtitleListener trackListener) {
		_trackListener = trackListener;
	}

	// Called to prepare the MediaPlayerWrapper for a new piece of media.
	private void prepareForNewMedia(int startTime, boolean useControlsOverlay) {
		_aspectRatioFixed = false;
		_playerReady = false;
		_useControlsOverlay = useControlsOverlay;
		_startTime = startTime;
		// Seconds to milliseconds, e.g. startTime 30 gives 30000.
		_startingPosition = _startTime * 1000;

		showLoading();

		// Any previous MediaPlayer is released because every control method prefers _mediaPlayer,
		// and a leftover one would take over from the DASH player.
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_exoPlayer != null) {
			_exoPlayer.c();
			_exoPlayer = null;
		}

		// Keeps the display awake while media plays.
		if (_activity != null) {
			_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		_playerView.hideControls();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	// Called to start new DASH playback for an MPD obtained from an asset.
	public void playDash(com.a.a.a.c.a.d mpd, CencPlayer cencPlayer,
			int startTime, boolean useControlsOverlay) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper play Called with mpd");

		// Resets the aspect, ready and start-position state before the new player is built, so the
		// listener's first ready state triggers onDashReady.
		prepareForNewMedia(startTime, useControlsOverlay);
		
		try {
			cencPlayer.setupExoPlayer(mpd);
			_exoPlayer = cencPlayer.getPlayer();
			// Attached only after _exoPlayer is assigned, because onDashReady and the error path
			// read that field.
			attachExoPlayerListener(mpd);
		} catch (com.a.a.a.d.j e) {
			Logger.info("MediaPlayerWrapper", "setupDashPlayer - UnsupportedDrmException", e);
			if (_errorListener != null) {
				String errorString = _context.getString(R.string.error_618);
				_errorListener.onErrorMessage(errorString, false, false);
			}
		}
	}

	private void attachExoPlayerListener(final com.a.a.a.c.a.d mpd) {
		// Kept in a field so that releasePlayers can hand this same instance to b() before
		// discarding the player.
		_exoListener = new h_2.c() {
			@Override
			public void a() {
				Logger.info("MediaPlayerWrapper", "MediaPlayerWrapper:exoPlayer - onPlayWhenReadyCommitted");
			}
			
			@Override
			public void a(boolean playWhenReady, int playbackState) {
				Logger.info("MediaPlayerWrapper", String.format("MediaPlayerWrapper:exoPlayer - onPlayerStateChanged playWhenReady: %s playbackState: %d", playWhenReady, playbackState));

				// 4: ready, 5: ended
				if (playbackState == 4 && !_playerReady)
					onDashReady(mpd);
				if (playbackState == 5)
					onPlaybackComplete();
			}
						
			@Override
			public void a(g_2 error) {
				Logger.info("MediaPlayerWrapper", "MediaPlayerWrapper:exoPlayer - onPlayerError", error);
				// Uses the cause's message when there is one, otherwise the error's own, appended
				// under the error_623 text.
				String errorMessage = String.format("%s\nExoPlayer Error, %s", _context.getString(R.string.error_623), (error.getCause() != null ? error.getCause() : error).getMessage());
				reportError(errorMessage);
			}
		};

		_exoPlayer.a(_exoListener);
	}

	/**
	 * Loads a new URL into the existing _mediaPlayer; it calls reset() on it directly, so a
	 * MediaPlayer must already exist. applyTrackSelection uses it to switch video sources.
	 */
	public void playUrl(String urlString, int startTimeSeconds) {
		pause();
		if (_mediaControls != null && _mediaControls.isShowing()) {
			Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper - media controls are displayed, disposing");
			_mediaControls.hide();		// Hide the media controls.
		}

		urlString = urlString.replace("widevine://", "http://");
		boolean useWidevine = isWvmContent(urlString);
		_url = urlString;
		_startTime = startTimeSeconds;
		Uri uri;

		_mediaPlayer.reset();
		
		try {
			uri = Uri.parse(_url);
			_startingPosition = _startTime * 1000;
			Logger.debug("MediaPlayerWrapper", "Setting DataSource on media player: Uri: " + uri + ", StartingPosition: " + _startingPosition);
			if (useWidevine) {
				Logger.debug("MediaPlayerWrapper", "About to set MediaPlayer datasource for encrypted content.");
				_mediaPlayer.setDataSource(_url.replace("http://", "widevine://"));    
			} else {
				_mediaPlayer.setDataSource(_url);
			}
			
			// Matches each track's src case-insensitively against the URL's last path segment,
			// e.g. src "movie.wvm" matches ".../a/movie.wvm"; a src containing a slash can never
			// match.
			if (_videoTracks != null && _videoTracks.getLength() > 0) {
				for (int i = 0; i < _videoTracks.getLength(); i++) {
					if (((Element) _videoTracks.item(i)).getAttribute("src").equalsIgnoreCase(uri.getLastPathSegment())) {
						Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper Found track index i=" + i);
						_videoTrackIndex = i;
						break;
					}
				}
			}
			// The buffering text appears only if the player is still not ready 2 s later;
			// onPrepared cancels it.
			showBufferingDelayed();
			
			// Preparing asynchronously allows the app and UI to remain responsive while the media is buffered and readied for playback. 
			// When the MediaPlayer is ready to start playback, the onPrepared callback is fired.
			Logger.debug("MediaPlayerWrapper", "Calling prepareAsync. Will wait for onPrepared event.");
			_mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Logger.error("MediaPlayerWrapper", "MediaPlayerActivity: " + e.getMessage());
			releasePlayers();
			reportError("Application Error: Error Code 515");
		}
	}

	/**
	 * Entry point for URL playback; unlike playUrl it creates the MediaPlayer when needed and
	 * passes the Uri with the context.
	 */
	public void play(String urlString, int startTimeSeconds, boolean useControlsOverlay) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper play Called");
		_aspectRatioFixed = false;
		_useControlsOverlay = useControlsOverlay;

		String url = urlString.replace("widevine://", "http://");
		boolean useWidevine = isWvmContent(url);
		_startTime = startTimeSeconds;
		_url = url;
		// A DASH player from an earlier playDash is released, so only one backend is active.
		if (_exoPlayer != null) {
			releasePlayers();
		}
		// createMediaPlayer runs before showLoading, and it also builds the controls.
		createMediaPlayer();
		showLoading();
		_startingPosition = _startTime * 1000;

		try {
			Uri uri;
			if (useWidevine) {
				uri = Uri.parse(url.replace("http://", "widevine://"));
			} else {
				uri = Uri.parse(url);
			}
			Logger.debug("MediaPlayerWrapper", "Setting DataSource on media player: Uri: " + uri + ", StartingPosition: " + _startingPosition);
			// reset() returns an already-used player to its idle state, which MediaPlayer requires
			// before setDataSource.
			pause();
			_mediaPlayer.reset();
			_mediaPlayer.setDataSource(_context, uri);

			// Same last-segment match as in playUrl; it picks which _videoTracks entry the dialog
			// shows as current.
			if (_videoTracks != null && _videoTracks.getLength() > 0) {
				for (int i = 0; i < _videoTracks.getLength(); i++) {
					if (((Element) _videoTracks.item(i)).getAttribute("src").equalsIgnoreCase(uri.getLastPathSegment())) {
						Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper Found track index i=" + i);
						_videoTrackIndex = i;
						break;
					}
				}
			}
		} catch (IOException e) {
			Logger.error("MediaPlayerWrapper", "MediaPlayerActivity: " + e.getMessage());
			Logger.debug("MediaPlayerWrapper", "About to release the MediaPlayer");
			releasePlayers();
			reportError("Application Error: Error Code 515");
		}

		// Keeps the screen on for the length of the playback.
		if (_activity != null) {
			_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		_playerView.hideControls();
		Logger.debug("MediaPlayerWrapper", "Calling prepareAsync");
		// The player is released when setting the data source failed
		if (_mediaPlayer != null) {
			_mediaPlayer.prepareAsync();
		}
	}

	// Creates the Android MediaPlayer if it doesn't exist yet.
	private void createMediaPlayer() {
		if (_mediaPlayer == null) {
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnErrorListener(this);
			_mediaPlayer.setOnInfoListener(this);
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setOnSeekCompleteListener(this);
			_mediaPlayer.setOnVideoSizeChangedListener(this);
			_mediaPlayer.setOnBufferingUpdateListener(this);
			// _mediaPlayer is already non-null here, so setupControllers wires this wrapper as the
			// controls' MediaPlayerControl.
			setupControllers();
			// Renders into the surface of _playerView; the surface callbacks below only log.
			_mediaPlayer.setDisplay(_playerView.getHolder());
		}
	}
	
	private boolean isWvmContent(String url) {
		// This video is encrypted, need to use widevine prefix so the extractor
		// knows to use it.
		return url.toLowerCase(Locale.US).endsWith(".wvm");
	}

	/**
	 * Stops the view's offset loop before notifying, so nothing else runs for a failed load; with
	 * no listener set it only logs.
	 */
	private void reportError(String errorString) {
		Logger.error("MediaPlayerWrapper", "Error generated by Android MediaPlayer component: " + errorString);
		if (_playerView != null) {
			_playerView.stopOffsetCallbackLoop();
		}
		if (_errorListener != null) {
			_errorListener.onErrorMessage(errorString, false, null);
		}
	}

	/**
	 * Runs once per load: _aspectRatioFixed is reset by play and prepareForNewMedia and set here
	 * after positioning.
	 */
	private void fixAspectRatioForMediaPlayer(MediaPlayer player) {
		if (!_aspectRatioFixed)
		{		
			Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper: fixing aspect ratio for MediaPlayer");
			int width = player.getVideoWidth();
			int height = player.getVideoHeight();
			
			Pair<Float, Float> sizeInfo = ResolutionHelper.fitVideoToScreen(_context, width, height, _playerView);
			float surfaceViewX = sizeInfo.first;
			// Y is kept in a field because the dialogs later move the view and restore it to this
			// value.
			_surfaceViewY = sizeInfo.second;
			
			Logger.debug("MediaPlayerWrapper", String.format("MediaPlayerWrapper: setting surfaceViewX = %s surfaceViewY = %s", surfaceViewX, _surfaceViewY));
			_playerView.setY(_surfaceViewY);
			_playerView.setX(surfaceViewX);
			_aspectRatioFixed = true;
		}
	}
	
	private void fixAspectRatioForExoPlayer(h_2 player,
			com.a.a.a.c.a.d mpd) {
		if (!_aspectRatioFixed) {
			Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper: fixing aspect ratio for ExoPlayer");
			
			// -1 marks an unknown size; each fallback below runs only while either dimension is
			// still negative.
			int width = -1;
			int height = -1;
			
			// First, try get the resolution from the exoplayer directly
			com.a.a.a.r activeTrack = player.a(0, player.b(0));
			width = activeTrack.h;
			height = activeTrack.i;
			
			// If it's not available, look at the videos of other qualities
			if (width < 0 || height < 0) {
				// Takes the first of the player's a(0) tracks with both values positive, in list
				// order.
				for (int trackIndex = 0; trackIndex < player.a(0); trackIndex++) {
					com.a.a.a.r track = player.a(0, trackIndex);
					if (track.h > 0 && track.i > 0) {
						width = track.h;
						height = track.i;
						break;
					}
				}
			}
			
			// If we still haven't got it, iterate through the MPD looking for the resolution
			if (width < 0 || height < 0) {
				Pair<Integer, Integer> resolution = findVideoResolution(mpd);
				if (resolution != null) {
					width = resolution.first;
					height = resolution.second;
				}
			}
			
			// Now we can actually make our changes
			if (width >= 0 && height >= 0) {
				Pair<Float, Float> sizeInfo = ResolutionHelper.fitVideoToScreen(_context, width, height, _playerView);
				float surfaceViewX = sizeInfo.first;
				_surfaceViewY = sizeInfo.second;
				Logger.debug("MediaPlayerWrapper", String.format("MediaPlayerWrapper: setting surfaceViewX = %s surfaceViewY = %s", surfaceViewX, _surfaceViewY));
				_playerView.setY(_surfaceViewY);
				_playerView.setX(surfaceViewX);
				_aspectRatioFixed = true;
			} else {
				Logger.warn("MediaPlayerWrapper", "MediaPlayerWrapper: fixing aspect ratio for ExoPlayer failed. Could not find video resolution.");
			}
		}
	}

	// Returns the first positive width/height found in the first period of the MPD, or null.
	private Pair<Integer, Integer> findVideoResolution(com.a.a.a.c.a.d mpd) {
		// Scans each entry of mpd.a(0).c and each element of its c list in order, so list order
		// decides which size wins when the representations differ.
		for (com.a.a.a.c.a.a_2 adaptationSet : mpd.a(0).c) {
			Iterator<com.a.a.a.c.a.h> iterator = adaptationSet.c.iterator();
			while (iterator.hasNext()) {
				com.a.a.a.c.a.h representation = iterator.next();
				if (representation.c.d > 0 && representation.c.e > 0) {
					return new Pair<>(representation.c.d, representation.c.e);
				}
			}
		}
		return null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper surfaceCreated Called");
		// Only logs; the display is bound to the holder in createMediaPlayer rather than here.
		if (_mediaPlayer == null) {
			Logger.error("MediaPlayerWrapper", "surfaceCreated called with null mediaPlayer");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper surfaceChanged Called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper surfaceDestroyed Called");
	}

	/**
	 * The dialogs pass twice the view height to push the video out of sight, and the restore paths
	 * pass _surfaceViewY.
	 */
	private void setPlayerViewY(int y, boolean stayPaused) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper setting _playerView y to " + y);
		_playerView.setY(y);
	}
	
	/**
	 * Runs on the first ready state of a DASH load and finishes setup, in the same role as
	 * onPrepared on the MediaPlayer path.
	 */
	private void onDashReady(com.a.a.a.c.a.d mpd) {
		// Track types: 0 video, 1 audio, 2 text
		Logger.info("MediaPlayerWrapper", String.format("ExoPlayer setup with %d video tracks, %d audio tracks, and %d text tracks", _exoPlayer.a(0), _exoPlayer.a(1), _exoPlayer.a(2)));
		
		_playerView.showControls();
		// Called here rather than in playDash, so the controls get wired to the now-existing
		// _exoPlayer.
		setupControllers();
		hideSystemUi();
		hideLoading();

		// Determine if we're within 3 minutes of the video's end and the user isn't sending it to Cast.
		if (!_switchingPlayback && PlayerFragment.isCreated() && (_startingPosition + 180000) > getDuration()) {
			Logger.debug("MediaPlayerWrapper", "Setting startingPosition to 0. Player is within 3 minutes of the end of the video and is not disconnecting from Cast.");
			_startingPosition = 0;
		}

		if (_startingPosition > 0) {
			_exoPlayer.a((long) _startingPosition);
		}
		// Set before the remaining steps, so a repeated ready state cannot re-enter this method.
		_playerReady = true;
		_mediaControls.setEnabled(true);
		
		if (_posterView != null) {
			_posterView.setVisibility(View.GONE);
			_playerView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		fixAspectRatioForExoPlayer(_exoPlayer, mpd);
		
		// _subtitleIndex survives switchPlayback, so a subtitle chosen before a language switch is
		// applied again to the new player.
		if (_subtitleIndex > 0) {
			Logger.info("MediaPlayerWrapper", "dashReady: Previous subtitle selection detected. Reapplying selected subtitles.");
			applySubtitleSelection(getSubtitleLanguages());
		}
		
		_switchingPlayback = false;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logger.verbose("MediaPlayerWrapper", "MediaPlayerWrapper onBufferingUpdate Called - Percent: " + percent);
		// Only cached; getBufferPercentage returns it.
		_bufferPercent = percent;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper onCompletion:MediaPlayer Called");

		onPlaybackComplete();
	}

	/**
	 * Shared completion path for both backends; stopPlayback releases the players before the
	 * listener is told.
	 */
	private void onPlaybackComplete() {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper onCompletion Called");
		stopPlayback();
		if (_completionListener != null)
			_completionListener.onCompletion();
	}

	/**
	 * Called from Android MediaPlayer component when it encounters an error.
	 * 
	 * @return False for the -38 error, which lets the OnCompletionListener be called, 
	 * 			true otherwise.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int whatError, int extra) {

		// A callback from a released MediaPlayer is compared by identity and swallowed, so it
		// cannot tear down the current one.
		if (mp != _mediaPlayer) {
			// onError occurred on a MediaPlayer that has since been released.
			return true;
		}
		
		Logger.error("MediaPlayerWrapper", "MediaPlayerWrapper onError Called");
		String errorString;
		
		if (whatError == -38)
		{
			Logger.debug("MediaPlayerWrapper", "-38 error generated by Android MediaPlayer component. About to release the MediaPlayer");

			// This case releases the player before reporting; the other cases report and leave the
			// player alone.
			releasePlayers();
			errorString = "Error Playing Video: Error Code 523\nAndroid MediaPlayer Error, unknown error: (-38)";
			reportError(errorString);

			return false;
		}

		// "what" is checked only for server death; the remaining branches test "extra", so an
		// unknown "what" with a timed-out extra gets the timeout text.
		if (whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			errorString = "Android MediaPlayer Error, Server Died: " + extra;
		} else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			errorString = "Android MediaPlayer Error, Not valid for progressive playback: ";
		} else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
			errorString = "Android MediaPlayer Error, Timeout occurred.";
		} else {
			errorString = "Android MediaPlayer Error, unknown error: " + extra;
		}
		
		Logger.error("MediaPlayerWrapper", "Error reported by Android MediaPlayer:" + errorString);
		reportError("Error Playing Video: Error Code 523\n" + errorString);

		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper onInfo Called");
		String infoText = "unknown";

		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			infoText = "unknown";
			break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			infoText = "Bad Interleaving";
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			infoText = "not Seekable";
			break;
		default:
			infoText = "unknown info";
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			infoText = "Metadata Update";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			infoText = "VideoTrack Lagging";
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			Logger.debug("MediaPlayerWrapper", "*********** Buffering START...");
			infoText = "BufferingStart";
			showBufferingDelayed();
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			Logger.debug("MediaPlayerWrapper", "********** Buffering END...");
			infoText = "BufferingEnd";
			hideBuffering();
			break;
		}

		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper OnInfo called, info type: " + infoText + " : " + extra);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Logger.debug("MediaPlayerWrapper", "onPrepared event received. MediaPlayer ready for playback...");
		Logger.debug("MediaPlayerWrapper", "onPrepared _startTime = " + _startTime + " _startingPosition = " + _startingPosition);

		_playerView.showControls();
		
		if (_posterView != null) {
			_posterView.setVisibility(View.GONE);
			_playerView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Sizes the view before start so the first frames appear in place.
		fixAspectRatioForMediaPlayer(mediaPlayer);
		hideSystemUi();
		// Also cancels a buffering text that playUrl scheduled.
		hideBuffering();
		
		Logger.debug("MediaPlayerWrapper", "Calling start() on Android MediaPlayer");
		// Playback starts first, then the near-end check and the seek; with _startingPosition 0 no
		// seek happens.
		mediaPlayer.start();
		// If the video is < 3 minutes from the end, start from the beginning
		if (PlayerFragment.isCreated() 
				&& (_startingPosition + 180000) > mediaPlayer.getDuration())
		{
			Logger.debug("MediaPlayerWrapper", "Setting startingPosition to 0. Player is within 3 minutes of the end of the video.");
			_startingPosition = 0; 
		}

		Logger.debug("MediaPlayerWrapper", "Done calling run");
		
		if (_startingPosition > 0) {
			seekTo(_startingPosition);
		}
		
		// The controls are enabled only once a player is ready.
		_mediaControls.setEnabled(true);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper onSeekCompleted Called");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.verbose("MediaPlayerWrapper", "MediaPlayerWrapper onVideoSizeChanged Called");
	}

	/**
	 * Tears down the lower overlay, hides the bar and releases both backends; the control objects
	 * themselves stay in their fields.
	 */
	public void stopPlayback() {
		Logger.debug("MediaPlayerWrapper", "stopPlayback called");

		if (_lowerControls != null) {
			_lowerControls.release();
		}
		
		if (_mediaControls != null && _mediaControls.isShowing()) {
			Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper - media controls are displayed, disposing");

			_mediaControls.hide();
		}

		releasePlayers();
	}

	/**
	 * Handles each backend independently, so both are released when both exist; the overlays get a
	 * null wrapper first.
	 */
	private void releasePlayers()
	{
		if (_mediaPlayer != null) {
			if (_lowerControls != null) {
				_lowerControls.setWrapper(null);
			}

			if (_upperControls != null) {
				_upperControls.setWrapper(null);
			}
			
			_mediaPlayer.release();
			_mediaPlayer = null;
			Logger.debug("MediaPlayerWrapper", "MediaPlayer released");
		}
		if (_exoPlayer != null) {
			if (_lowerControls != null) {
				_lowerControls.setWrapper(null);
			}

			if (_upperControls != null) {
				_upperControls.setWrapper(null);
			}

			// Removes the same listener instance attached in attachExoPlayerListener before c()
			// and nulling.
			_exoPlayer.b(_exoListener);
			_exoPlayer.c();
			_exoPlayer = null;
			Logger.debug("MediaPlayerWrapper", "ExoPlayer released");
		}
	}

	/**
	 * The cast binds before the multiply: hideCountdown 2.9 becomes 2, then 2000 ms. The lower
	 * overlay is always hidden here and the upper one is shown, while only the bar toggles.
	 */
	public void toggleAllMediaControls(double hideCountdown) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper toggleAllMediaControls Called");

		hideLowerControls();
		showUpperControlsTimed((int) hideCountdown);
		_mediaControls.setVisibility(View.VISIBLE);
		if (_mediaControls != null && !_mediaControls.isShowing())
			_mediaControls.show((int) hideCountdown * 1000);
		else if (_mediaControls != null && _mediaControls.isShowing())
			_mediaControls.hide();
	}

	/**
	 * Like toggleAllMediaControls but always shows the bar, using the same seconds-to-milliseconds
	 * truncation.
	 */
	public void showAllMediaControls(double hideCountdown) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper showAllMediaControls Called");

		hideLowerControls();
		showUpperControlsTimed((int) hideCountdown);

		if (_mediaControls != null) {
			_mediaControls.setVisibility(View.VISIBLE);
			_mediaControls.show((int) hideCountdown * 1000);
		}
	}
	
	/**
	 * Overlay mode pins the upper overlay and shows both overlays; otherwise it unpins and uses
	 * the MediaControls bar.
	 */
	public void showMediaControls(int hideCountdown) {
		Logger.info("MediaPlayerWrapper", "MediaPlayerWrapper showMediaControls");
		
		if (_useControlsOverlay) {
			if (_upperControls != null) {
				_upperControls.pinned = true;
			}
			showUpperControlsTimed(hideCountdown);
			showLowerControls(hideCountdown);
		} else {
			if (_upperControls != null) {
				_upperControls.pinned = false;
			}
			showAllMediaControls(hideCountdown);
		}
	}
	
	/**
	 * Does nothing when _upperControls is null, e.g. between switchPlayback and the next
	 * setupControllers.
	 */
	public void toggleMediaControls(int hideCountdown) {
		Logger.info("MediaPlayerWrapper", "MediaPlayerWrapper toggleMediaControls");
		
		if (_useControlsOverlay && _upperControls != null) {
			_upperControls.pinned = true;		
			toggleUpperControlsTimed(hideCountdown);
			toggleLowerControlsTimed(hideCountdown);
		} else if (_upperControls != null) {
			_upperControls.pinned = false;
			toggleAllMediaControls(hideCountdown);
		}
	}
	
	public void showUpperControlsTimed(int hideCountdown) {
		Logger.info("MediaPlayerWrapper", String.format("MediaPlayerWrapper showUpperControlsTimed seconds: %d", hideCountdown));
		
		if (_upperControls != null) {
			// Seconds to milliseconds for showFor.
			_upperControls.showFor(hideCountdown * 1000);
		}
	}
	
	public void hideUpperControls() {
		if (_upperControls != null) {
			_upperControls.hide();
		}
	}
	
	public void toggleUpperControlsTimed(int hideCountdown) {
		// Requires _upperControls to be non-null; it is dereferenced even in the log line.
		Logger.info("MediaPlayerWrapper", String.format("MediaPlayerWrapper toggleUpperControlsTimed seconds: %d upperControlsController.isShowing: %s", hideCountdown, _upperControls.isShowing())); 
		
		if (!_upperControls.isShowing()) {
			_upperControls.showFor(hideCountdown * 1000);
		} else {
			hideUpperControls();
		}
	}
	
	public void showLowerControls(int hideCountdown) {
		// Requires _lowerControls to be non-null; setupControllers creates it.
		_lowerControls.showFor(hideCountdown * 1000);
	}
	
	public void hideLowerControls() {
		if (_lowerControls != null) {
			_lowerControls.hide();
		}
	}
	
	public void toggleLowerControlsTimed(int hideCountdown) {
		if (!_lowerControls.isShowing()) {
			_lowerControls.showFor(hideCountdown * 1000);
		} else {
			hideLowerControls();
		}
	}
	
	public Drawable getVolumeThumbnail() {
		return this._volumeThumbnail;
	}
	
	/**
	 * index follows getSubtitleLanguages, so 0 turns subtitles off.
	 */
	public void selectSubtitleTrack(int index) {
		_subtitleIndex = index;
		applySubtitleSelection(getSubtitleLanguages()); 
	}

	public void selectVideoTrack(int index) {
		// The old index is captured before it is overwritten, so applyTrackSelection can tell
		// whether anything changed.
		int previousVideoIndex = _videoTrackIndex;
		_videoTrackIndex = index;
		applyTrackSelection(previousVideoIndex, getVideoTrackNames());
	}
	
	private void applySubtitleSelection(final List<String> languages) {
		// Three outcomes: index 0 with subtitles on clears them; index 0 with them off changes
		// nothing; index n loads track n-1. The exo path passes n-1, or -1 when clearing.
		if (_subtitleIndex == 0 && _subtitlesEnabled) 
		{
			Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper Select button pressed. Index = 0, stopping subtitles");
			if (_mediaPlayer != null) {
				_trackListener.onSubtitleCleared();
			} else if (_exoPlayer != null) {
				_exoPlayer.b(2, -1);
			}
			
			_subtitlesEnabled = false;

		} 
		else if (_subtitleIndex != 0) 
		{
			if (_mediaPlayer != null) {
				// Example: languages ["None","en","fr"] and index 2 take _subtitleTracks.item(1),
				// the "fr" track, and resolve its src against _url.
				Element key = (Element) _subtitleTracks.item(_subtitleIndex - 1);
				String source = key.getAttribute("src");
				source = resolveUrl(source);
				Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper Select button pressed. Loading track: " + languages.get(_subtitleIndex) + " url: " + source);
				_trackListener.onSubtitle(source);
			} else if (_exoPlayer != null) {
				_exoPlayer.b(2,
						_subtitleIndex - 1);
			}

			_subtitlesEnabled = true;
		}

		// Runs on every outcome, because the dialogs paused playback and moved the view away.
		setPlayerViewY((int) _surfaceViewY, true);
		start();
	}
	
	private void applyTrackSelection(int previousVideoIndex, List<String> languages) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper VideoTrackIndex: " + _videoTrackIndex + " previousVideoIndex index: " + previousVideoIndex);
		
		// Sources are tried in the same order as getVideoTrackNames, so the index means the same
		// list that was shown.
		if (_videoTrackIndex != previousVideoIndex) {
			// Video tracks parsed from a manifest: reload from the selected track's url
			if (_videoTracks != null) {
				Element key = (Element) _videoTracks.item(_videoTrackIndex);
				final String url = resolveUrl(key.getAttribute("src"));
				pause();
				// Converted to seconds for playUrl, so 125400 ms resumes at 125 s.
				final int position = getCurrentPosition() / 1000;
				Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper Select button pressed. Loading track: " + languages.get(_videoTrackIndex) + " url: " + url);
				// playUrl runs 50 ms later on the looper of the thread that made this Handler;
				// start() below runs first, on the current player.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						playUrl(url, position);
					}
				}, 50L);
			} else if (_languageList != null) {
				Logger.info("MediaPlayerWrapper", "selectVideoStreamOrAudioLanguage: new language: " + languages.get(_videoTrackIndex));
				pause();
				
				int position = getCurrentPosition() / 1000; 
				switchPlayback(position,
						languages.get(_videoTrackIndex));
			} else if (_exoPlayer != null) {
				// With no manifest list or language list, the choice goes straight to the player
				// through b(1, index).
				_exoPlayer.b(1, _videoTrackIndex);
			}
		}
			
		// Runs whether or not the index changed, restoring the view and resuming playback after
		// the dialog.
		setPlayerViewY((int) _surfaceViewY, true);
		hideSystemUi();
		start();
	}

	/**
	 * Starts a language switch: the player is released, and _mediaControls, _upperControls and
	 * _lowerControls are nulled so that setupControllers rebuilds them. _switchingPlayback stays
	 * true until onDashReady.
	 */
	private void switchPlayback(int currentPosition, String newLanguage) {
		Logger.info("MediaPlayerWrapper", "switchPlayback() called with: currentPosition = [" + currentPosition + "], newLanguage = [" + newLanguage + "]");
		_switchingPlayback = true;
		
		if (_mediaControls != null && _mediaControls.isShowing()) {
			Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper - media controls are displayed, disposing");
			_mediaControls.hide();		// Hide the media controls.
		}
		
		_upperControls.hide();
		releasePlayers();
		_playerReady = false;
		_mediaControls = null;
		_upperControls = null;
		_lowerControls = null;

		// Request new media for the selected language, starting at the current position
		_playerView.setStartTime(currentPosition);
		String mediaURL = _playerView.getUrl();
		_playerView.getMpdForMarlin(mediaURL, newLanguage);
	}
	
	/**
	 * Resolves a relative track "src" against the current media URL by counting slashes, not by
	 * parsing the path; an http or https "src" is used as it is. A "src" without a leading slash
	 * counts as one with it, so a plain file name sits beside the current media. A source with
	 * more slashes than _url has segments makes lastIndexOf return -1 and substring throw.
	 */
	private String resolveUrl(String url) {
		if (!url.toLowerCase(Locale.US).startsWith("http:") && !url.toLowerCase(Locale.US).startsWith("https:")) {
			if (!url.startsWith("/"))
				url = "/" + url;
			int slashes = url.length() - url.replace("/", "").length();

			String full = _url;
			for (int i = 0; i < slashes; i++)
				full = full.substring(0, full.lastIndexOf("/"));

			url = full + url;
		}
		
		return url;
	}
	
	/**
	 * Pauses and offers subtitle choices. On non-TV devices a tap applies the choice and
	 * dismisses; on TV a tap only records it and the Select button applies it.
	 */
	public void showSubtitleDialog() {
		pause();
		if (!DeviceUtils.isTv(_playerView)) {
			_ignoreNextResize = true;
		}

		// Saved so Cancel and Back can put the index back to its value before the dialog.
		final int previousIndex = _subtitleIndex;
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		// Null when there is neither a subtitle list nor _exoPlayer, and then no dialog is built.
		final List<String> languages = getSubtitleLanguages();													  
		
		if (languages != null) {
			builder.setSingleChoiceItems(
					languages.toArray(new CharSequence[languages.size()]),
					_subtitleIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper clicked LanguageDialog option " + which);
							_subtitleIndex = which;
							
							// On TV the selection is applied when the user hits the select
							// button. Elsewhere it is applied here
							if (!DeviceUtils.isTv(_playerView)) {
								MediaPlayerWrapper.this.applySubtitleSelection(languages);
								dialog.dismiss();
							}
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restoreSubtitleTrack(previousIndex);
						}
					});

			if (DeviceUtils.isTv(_playerView)) {
				builder.setPositiveButton("Select",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applySubtitleSelection(languages);
					}
				});
			}

			builder.setTitle("Select a Subtitle Language");
			// Not cancelable by outside taps; Back is caught on key release so that it also
			// restores the previous index.
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean handled = false;
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							restoreSubtitleTrack(previousIndex);
							dialog.cancel();
							handled = true;
						}
					}
					return handled;
				}
			});

			// Moves the video off screen while the dialog is up; Cancel, Back, Select and a non-TV
			// tap each restore it through _surfaceViewY.
			setPlayerViewY(_playerView.getHeight() * 2, false);
			builder.show();
		}
	}
	
	private void restoreSubtitleTrack(int index) {
		_subtitleIndex = index;
		setPlayerViewY((int) _surfaceViewY, true);
		start();
	}

	/**
	 * Same dialog scheme as showSubtitleDialog, but over getVideoTrackNames and
	 * applyTrackSelection.
	 */
	public void showAudioDialog() {
		pause();
		if (!DeviceUtils.isTv(_playerView)) {
			_ignoreNextResize = true;
		}
		
		// Captured for Cancel, Back and the change test in applyTrackSelection.
		final int previousVideoIndex = _videoTrackIndex; 
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		final List<String> languages = getVideoTrackNames();
		if (languages != null) {
			builder.setSingleChoiceItems(languages.toArray(new CharSequence[languages.size()]), _videoTrackIndex, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper clicked VideoStreamDialog option " + which);
					
					_videoTrackIndex = which;
					
					if (!DeviceUtils.isTv(_playerView)) {
						MediaPlayerWrapper.this.applyTrackSelection(previousVideoIndex, languages);
						dialog.dismiss();
					} 
				}
			});
	
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					restoreVideoTrack(previousVideoIndex);
				}
			});
			
			if (DeviceUtils.isTv(_playerView)) {
				builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						applyTrackSelection(previousVideoIndex, languages);
					}
				});
			}
	
			builder.setTitle("Select an Audio Language");
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean handled = false;
					if (event.getAction() == KeyEvent.ACTION_UP)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							restoreVideoTrack(previousVideoIndex);
							dialog.cancel();
							handled = true;
						}
					}
					return handled;
				}
			});
	
			setPlayerViewY( _playerView.getHeight() * 2, false);
			pause();
			builder.show();
		}
	}

	private void restoreVideoTrack(int index) {
		_videoTrackIndex = index;
		setPlayerViewY((int) _surfaceViewY, true);
		start();
	}
	
	// Returns null if there is no source for the track names
	public List<String> getVideoTrackNames() {
		List<String> languages = new ArrayList<String>();

		if (_videoTracks != null)
		{
			for (int i=0; i < _videoTracks.getLength(); i++)
			{
				Element key = (Element) _videoTracks.item(i);
				String language = key.getAttribute("systemLanguage");
				languages.add(language);
			}
		} 
		else if (_languageList != null)
		{
			languages.addAll(_languageList);
		} 
		else if (_exoPlayer != null)
		{
			for (int i=0; i < _exoPlayer.a(1); i++) {
				com.a.a.a.r format = _exoPlayer.a(1, i);
				languages.add(format.u);
			}
		}
		else
			languages = null;
		
		return languages;
	}
	
	// Returns null if there is no source for the subtitle languages
	public List<String> getSubtitleLanguages() {
		List<String> languages = new ArrayList<String>();
		languages.add("None");
		if (_subtitleTracks != null)
		{
			for (int i=0; i < _subtitleTracks.getLength(); i++)
			{
				Element key = (Element) _subtitleTracks.item(i);
				String language = key.getAttribute("systemLanguage");
				languages.add(language);
			}
		} 
		else if (_exoPlayer != null)
		{
			for (int i=0; i < _exoPlayer.a(2); i++) {
				com.a.a.a.r format = _exoPlayer.a(2, i);
				languages.add(format.u);
			}
		}
		else
			languages = null;
		
		return languages;		
	}
	
	/**
	 * Pausing and both seek directions are always reported as possible for either backend.
	 */
	@Override
	public boolean canPause() {
		Logger.verbose("MediaPlayerWrapper", "MediaPlayerWrapper canPause Called");

		return true;
	}

	@Override
	public boolean canSeekBackward() {
		Logger.verbose("MediaPlayerWrapper", "MediaPlayerWrapper canSeekBackward Called");

		return true;
	}

	@Override
	public boolean canSeekForward() {
		Logger.verbose("MediaPlayerWrapper", "MediaPlayerWrapper canSeekForward Called");

		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * 0 when no player exists; the MediaPlayer value is the cached callback percent, not a fresh
	 * query.
	 */
	@Override
	public int getBufferPercentage() {
		int percentage = 0;
		if (_mediaPlayer != null) {
			percentage = _bufferPercent;
		} else if (_exoPlayer != null) {
			percentage = _exoPlayer.g();
		}
		
		return percentage;
	}

	@Override
	public int getCurrentPosition() {
		int position = 0;
		if (_mediaPlayer != null)
			position = _mediaPlayer.getCurrentPosition();
		else if (_exoPlayer != null)
			position = (int) _exoPlayer.e();
		
		return position;
	}

	@Override
	public int getDuration() {
		Logger.verbose("MediaPlayerWrapper", "MediaPlayerWrapper getDuration called");

		int duration = 0;
		if (_mediaPlayer != null)
			duration = _mediaPlayer.getDuration();
		else if (_exoPlayer != null)
			duration = (int) _exoPlayer.d();
	
		return duration;
	}

	/**
	 * For _exoPlayer a new com.a.a.a.h.m around it is created on each call, as in pause and start.
	 */
	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		if (_mediaPlayer != null)
			isPlaying = _mediaPlayer.isPlaying();
		else if (_exoPlayer != null) {
			com.a.a.a.h.m exoController = new com.a.a.a.h.m(this._exoPlayer);
			isPlaying = exoController.isPlaying();
		}
		return isPlaying;
	}

	@Override
	public void pause() {
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.pause();
		} else if (_exoPlayer != null) {
			com.a.a.a.h.m exoController = new com.a.a.a.h.m(this._exoPlayer);
			if (exoController.isPlaying()) {
				exoController.pause();
			}
		}
	}

	@Override
	public void seekTo(int pos) {
		Logger.debug("MediaPlayerWrapper", "MediaPlayerWrapper SeekTo called with " + pos + " argument");
		
		if (_mediaPlayer != null)
			_mediaPlayer.seekTo(pos);
		else if (_exoPlayer != null)
			_exoPlayer.a((long) pos);
	}

	@Override
	public void start() {
		if (_mediaPlayer != null)
			_mediaPlayer.start();
		else if (_exoPlayer != null) {
			com.a.a.a.h.m exoController = new com.a.a.a.h.m(_exoPlayer);
			exoController.start();
		}
	}
	
	public Drawable getSubtitleIcon() {
		return _subtitleIcon;
	}
	
	public void setSubtitleIcon(Drawable subtitleThumbnail) {
		Logger.debug("MediaPlayerWrapper", "setSubtitleIcon called");
		_subtitleIcon = subtitleThumbnail;
	}

	public Drawable getSettingsIcon() {
		return _settingsIcon;
	}
	
	public void setSettingsIcon(Drawable settingsThumbnail) {
		_settingsIcon = settingsThumbnail;
	}	
	
	public void hideSystemUi() {
		Logger.info("MediaPlayerWrapper", "MediaPlayerWrapper hideSystemUI");
		_playerView.hideSystemUi();
	}

	private void setupControllers() {
		// Controls are created only once per wrapper, or again after switchPlayback nulls them.
		// For the MediaPlayer path the wrapper itself is the control. For ExoPlayer it is a fresh
		// adapter around _exoPlayer, made again for existing controls when a new player is set up.
		if (_mediaControls == null) {
			_mediaControls = new MediaControls(new ContextThemeWrapper(_context, R.style.ObletraMediaPlayer));
			_mediaControls.setContext(_context);
			_mediaControls.setMediaWrapper(null);
			_mediaControls.setMediaWrapper(this);
			if (_exoPlayer != null) {
				_mediaControls.setExoPlayer(_exoPlayer);
			}
			
			MediaController.MediaPlayerControl mediaPlayerControl = null;
			if (_mediaPlayer != null) {
				mediaPlayerControl = this;
			} else if (_exoPlayer != null) {
				mediaPlayerControl = new com.a.a.a.h.m(_exoPlayer);
			}
			
			if (mediaPlayerControl != null) {
				_mediaControls.setMediaPlayer(mediaPlayerControl);
			}
			
			_mediaControls.setVideoTracks(_videoTracks);
			_mediaControls.setSubtitleTracks(_subtitleTracks);
			_mediaControls.setLanguageList(_languageList);
			if (this._volumeThumbnail != null)
				_mediaControls.setVolumeThumbnail(this._volumeThumbnail);
			if (this._subtitleIcon != null)
				_mediaControls.setSubtitleIcon(this._subtitleIcon);
			if (this._settingsIcon != null)
				_mediaControls.setSettingsIcon(this._settingsIcon);

			// The bar and both overlays attach to the parent of _playerView; the overlays cast it
			// to RelativeLayout.
			_mediaControls.setAnchorView((View) _playerView.getParent());
		} else {
			// Rebinds an existing bar to the current backend: this wrapper for the MediaPlayer,
			// otherwise a new com.a.a.a.h.m around _exoPlayer.
			_mediaControls.setExoPlayer(_exoPlayer);
			_mediaControls.setMediaPlayer(_mediaPlayer != null ? this : new com.a.a.a.h.m(_exoPlayer));
		}
		
		if (_upperControls == null) {
			_upperControls = new PlayerOverlay(_context, this);
			_upperControls.setPlayerLayout((RelativeLayout) _playerView.getParent());
		} else {
			_upperControls.setWrapper(this);
		}
		
		if (_lowerControls == null) {
			_lowerControls = new LowerControls(_context, this);
			_lowerControls.setPlayerLayout((RelativeLayout) _playerView.getParent());
		} else {
			_lowerControls.setWrapper(this);
		}
	}

	private void showLoading() {
		// Requires setLoadingView to have been called before any play method.
		_loadingView.setVisibility(View.VISIBLE);
		_loadingView.setText(R.string.loading_content);
	}

	private void hideLoading() {
		_loadingView.setVisibility(View.GONE);
		_loadingView.setText("");
	}

	private void showBufferingDelayed() {
		// This will allow buffering to happen without showing the icon. If its
		// still buffering after 2 seconds then show it.
		if (this.bufferingRunnable == null) {
			this.bufferingRunnable = new Runnable() {
				@Override
				public void run() {
					_loadingView.setVisibility(View.VISIBLE);
					_loadingView.setText(R.string.buffering);
				}
			};
			// After it runs the field stays set until hideBuffering, so later buffering starts
			// reuse the text already shown.
			_playerView.postDelayed(this.bufferingRunnable, 2000L);
		}
	}

	private void hideBuffering() {
		// Buffering may end before the delayed Runnable has run, so cancel any
		// Runnable that may be waiting before hiding the view
		if (this.bufferingRunnable != null) {
			_playerView.removeCallbacks(this.bufferingRunnable);
			this.bufferingRunnable = null;
		}

		// The same view carries the initial loading text, so this also clears it.
		_loadingView.setVisibility(View.GONE);
		_loadingView.setText("");
	}
	
	/**
	 * Sets the list of Languages 
	 */
	public void setLanguageList(List<String> languageList) {
		// Must be set before setupControllers first runs for the MediaControls to receive it.
		this._languageList = languageList;
	}

	public List<String> getLanguageList() {
		return _languageList;
	}
	
	/**
	 * Sets the list of Subtitles
	 */
	public void setSubtitleLanguages(NodeList mSubtitleLanguages) {
		// Stored as _subtitleTracks, which getSubtitleLanguages and applySubtitleSelection read.
		this._subtitleTracks = mSubtitleLanguages;
	}
	
	public NodeList getVideoTracks() {
		return _videoTracks;
	}
	
	public void setVideoTracks(NodeList videoTracks) {
		this._videoTracks = videoTracks;
	}
	
	public NodeList getSubtitleTracks() {
		return _subtitleTracks;
	}
	
	/**
	 * null before the first play, after releasePlayers, and during DASH playback.
	 */
	public MediaPlayer getMediaPlayer() {
		return _mediaPlayer;
	}
	
	public h_2 getExoPlayer() {
		return _exoPlayer;
	}
	
}

/*
 * Chooses and starts one of several playback paths for a source URL and then follows that
 * playback. loadSource may first fetch an XML list and take its first video source. The URL is
 * checked by UriValidator, and the callback then sends it to initWidevine, startDashPlayback or
 * startPlayback. Every path ends in a MediaPlayerWrapper play call, followed by
 * startOffsetCallbackLoop and attachKeyListener. The player field is shared with a background loop
 * that reads it once per pass, while stop clears it on the caller's thread. A volatile flag lets
 * the Widevine Classic start wait for the DRM callback.
 */
package com.Obletra.VideoPlayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Obletra.VideoPlayer.controls.RemoteControlView;
import com.Obletra.VideoPlayer.util.DrmUtilities;
import com.Obletra.VideoPlayer.model.PlayInfo;
import com.Obletra.VideoPlayer.service.PlayInfoPoster;
import com.Obletra.VideoPlayer.service.ServiceCallback;
import com.Obletra.VideoPlayer.service.UriValidator;
import com.Obletra.VideoPlayer.service.XmlFetchTask;
import com.Obletra.VideoPlayer.validation.SettingsValidator;
import com.Obletra.VideoPlayer.playback.AudioTrackUtils;
import com.Obletra.VideoPlayer.playback.CencPlayer;
import com.Obletra.VideoPlayer.playback.CencUtils;
import com.Obletra.VideoPlayer.playback.DefaultMarlinSupport;
import com.Obletra.VideoPlayer.playback.ManifestLoader;
import com.Obletra.VideoPlayer.playback.MarlinSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Surface that picks a playback path from the source URL (Widevine Classic, DASH with Widevine
 * Modular or Marlin, or plain progressive) and drives a MediaPlayerWrapper. It also posts playback
 * position and a completion event on a background loop while a video plays. initialize
 * must run before loadSource, because it supplies the settings, the poster and the MPD cache that
 * the later steps read.
 */
public class PlayerView extends SurfaceView implements DrmManager.DrmListener, VideoPlayerControls {

    /**
     * Set only by showControls and hideControls. onTouchEvent and the system UI visibility
     * listener act only while it is true.
     */
    private boolean uiVisible = false;
    /**
     * Seconds the report loop sleeps between passes. It is multiplied by 1000 before the sleep, so
     * the default of 30 gives 30000 ms.
     */
    private int progressOffsetSeconds = 30;
    /**
     * Holds the report loop thread while it runs. stopOffsetCallbackLoop sets it back to null,
     * which lets startOffsetCallbackLoop create a new thread.
     */
    private Thread offsetThread = null;
    /**
     * Volatile because the loop thread reads it on every pass, while start and stop write it from
     * the caller's thread.
     */
    private volatile boolean offsetThreadRunning = false;

    /**
     * Maps a manifest URL to the object ManifestLoader delivered for it. Only getMpdForMarlin
     * reads or fills it.
     */
    private HashMap<String, com.a.a.a.c.a.d> mpdCache;
    /**
     * True for a bumper load. Such a load starts at 0 and sends no progress posts and no
     * PlayComplete event.
     */
    private boolean bumper;
    private DefaultMarlinSupport marlinSupport;
    private boolean controlsEnabled = true;
    private String playInfoUrl;
    private String analyticsUrl;
    private RequestParams settings;
    /**
     * Set false only in the constructor. Once checkPlayComplete sets it true, this view posts no
     * further PlayComplete.
     */
    private boolean playCompleteSent;
    private Context context;
    /**
     * The video and textstream lists from an XML source. startDashPlayback clears them, and every
     * play path passes them to the player.
     */
    private NodeList videoNodes;
    private NodeList textStreams;
    private VideoPlayerControls.SubtitleListener subtitleListener;

    /**
     * Null until initPlayer runs, and stop sets it back to null. Methods exposed to callers check
     * it and return a fallback when it is null.
     */
    private MediaPlayerWrapper player;
    /**
     * Start position in seconds. It is passed to play and playDash and is also used as the first
     * position in the play-info request.
     */
    private int startTime;
    private VideoPlayerControls.SeekListener progressListener;
    private VideoPlayerControls.ErrorListener errorListener;
    private VideoPlayerControls.CompletionListener completionListener;
    private String url;
    private String title;
    private TextView statusMessageView;

    private DrmManager drmSession;
    private DrmType drmType;
    /**
     * Created in initialize. It sends both the periodic position posts and the PlayComplete
     * tracking event.
     */
    private PlayInfoPoster playbackInfoPoster;
    /**
     * Built once each time URL validation succeeds. reportProgress changes only its position
     * before each post.
     */
    private PlayInfo playInfoRequest;

    /**
     * awaitDrmReady checks every 100 ms, so this limit allows about 200 checks before it gives up.
     */
    private final long drmTimeoutMillis = 20000; // Time to wait for the DRM status
    /**
     * Volatile because the DRM listener callbacks set it while awaitDrmReady is polling it.
     */
    private volatile boolean drmReady;
    /**
     * Copied from the status or error code before drmReady is set true. It is read only after the
     * wait succeeds.
     */
    private int drmStatus;
    private Drawable volumeThumbnail;
    private Drawable subtitleIcon;

    private Drawable audioLanguageIcon;
    /**
     * The Marlin audio track names. startMarlinPlayback fills it, and initPlayer passes it to each
     * new player.
     */
    private List<String> availableLanguages;
    private ImageView companyLogo;

    /**
     * Reused as the payload of the PlayComplete event. checkPlayComplete overwrites all of its
     * fields each time it posts.
     */
    private PlayerSettings eventTracker;

    /**
     * Keeps the context and creates the tracking settings only outside the layout editor. In edit
     * mode, context and eventTracker stay null.
     */
    public PlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            Logger.info("PlayerView", "PlayerView constructor called");
            this.context = context;
            eventTracker = new PlayerSettings(this.context);
        }
        playCompleteSent = false;
    }

    /**
     * Starts DASH playback through a new CencPlayer that uses the Widevine Modular license URL. It
     * needs PlayerFragment.instance for the caption views, and without it nothing plays.
     */
    private void startMpdPlayback(com.a.a.a.c.a.d mpd) {
        Logger.info("PlayerView", "PlayerView startPlayback called with MPD manifest");
        if (player == null) {
            initPlayer();
        }
        // The track lists go to the player before playDash, so they are already in place when
        // playback starts.
        player.setVideoTracks(videoNodes);
        player.setSubtitleLanguages(textStreams);

        final String obletraPortal = settings.getParam("ObletraPortal");
        final String licenseUrl = settings.getParam("CencWidevineLicenseUrl");

        // The fragment supplies the caption views. This check guards the CencPlayer construction,
        // which reads them.
        if (PlayerFragment.instance != null) {
            final CencPlayer dashPlayer = new CencPlayer(context, getHolder().getSurface(), licenseUrl, obletraPortal, PlayerFragment.instance.getCaptionViews(), errorListener);
            player.playDash(mpd, dashPlayer, startTime, bumper);
            Logger.debug("PlayerView", "startPlayback _startTime: " + startTime);
            // The loop and the key listener are started only on this branch, after playDash has
            // been called.
            startOffsetCallbackLoop();
            attachKeyListener();
        } else {
            Logger.warn("PlayerView", "ObletraPlayerFragment's shared object is null. Cannot setup DASH player.");
        }
    }

    /**
     * Starts Marlin playback for a loaded manifest. It builds the license URL, validates the
     * settings when a track is protected, and gathers the audio tracks. It then plays inside the
     * listener that setupMarlin calls back. audioLanguage may be null, in which case the first
     * track name is used.
     */
    private void startMarlinPlayback(final com.a.a.a.c.a.d mpd, final String mpdUrl, final String audioLanguage) {
        // For an unprotected manifest the validation below is skipped, but the license URL is
        // still built and passed on.
        final boolean shouldBeProtected = CencUtils.hasProtectedTrack(mpd);

        final String deviceId = settings.getParam("DeviceId");
        final String obletraPortal = settings.getParam("ObletraPortal");
        final String filmId = settings.getParam("filmId");
        final String portal = settings.getParam("CencMarlinLicenseUrl");
        // The token comes from filmId and ObletraPortal. It is then combined with the Marlin
        // license base and the manifest URL into the URL the CencPlayer uses.
        final String sessionToken = CencUtils.createEncryptedLicenseToken(filmId, obletraPortal);
        final String licenseUrl = CencUtils.formatMarlinLicenseUrl(portal, sessionToken, mpdUrl);

        // Short-circuit evaluation runs validateMarlinSettings only for protected content. A
        // failed validation ends in the log branch below without playing.
        if (!shouldBeProtected || SettingsValidator.validateMarlinSettings(deviceId, obletraPortal, licenseUrl, errorListener)) {
            availableLanguages = AudioTrackUtils.getMarlinAudioTracks(mpd);
            // Only an existing player is updated here. A player created later gets the list from
            // initPlayer.
            if(player != null) {
                player.setLanguageList(availableLanguages);
            }

            // A null request picks the first listed track. A given language is kept as passed and
            // later turned into an index with indexOf.
            final String finalAudioLanguage = audioLanguage == null ? availableLanguages.get(0) : audioLanguage;

            marlinSupport = new DefaultMarlinSupport();
            try {
                // Playback continues only when this listener reports shouldContinue. A false value
                // only logs, so the view stays without playback.
                marlinSupport.setupMarlin(context, errorListener, statusMessageView, new MarlinSupport.MarlinListener() {
                    public void onMarlinChecked(final boolean shouldContinue) {
                        if (!shouldContinue) {
                            Logger.info("PlayerView", "onSingleManifest: User canceled due to unrecoverable Marlin error condition.");
                        } else {
                            Logger.info("PlayerView", "onSingleManifest finished and did not detect any recoverable Marlin errors.");
                            try {
                                if (player == null) {
                                    initPlayer();
                                }
                                player.setVideoTracks(videoNodes);
                                player.setSubtitleLanguages(textStreams);
                                // The fragment instance is read here without a null check. Any
                                // exception in this block is turned into error_816 by the catch
                                // below.
                                final CencPlayer marlinPlayer = new CencPlayer(context, getHolder().getSurface(), licenseUrl, obletraPortal, PlayerFragment.instance.getCaptionViews(), errorListener);
                                player.playDash(mpd, marlinPlayer, startTime, bumper);
                                // The chosen language is selected by its position in
                                // availableLanguages, after playDash has been called.
                                player.selectVideoTrack(availableLanguages.indexOf(finalAudioLanguage));
                                startOffsetCallbackLoop();
                                attachKeyListener();
                            } catch (final Exception e) {
                                Logger.debug("PlayerView", e.getMessage());
                                if (errorListener != null) {
                                    final String error = context.getString(R.string.error_816);
                                    errorListener.onErrorMessage(error, false, true);
                                    Logger.error("PlayerView", error);
                                }
                            }
                        }
                    }
                });
            } catch (final Exception e) {
                // A Marlin-not-supported message is still reported, but its dialog flag is false.
                // Every other setup failure asks for a dialog.
                final boolean showDialog = !e.getMessage().equals(context.getString(R.string.marlin_not_supported));
                errorListener.onErrorMessage(e.getMessage(), false, showDialog);
            }
        } else {
            Logger.info("PlayerView", "onSingleManifest: Exiting due to missing setting values.");
        }
    }

    /**
     * Validates the Widevine Modular settings and then starts DASH playback. For an unprotected
     * manifest it throws, and setupModularWidevine's callback turns that into error_699.
     */
    private void setupDashPlayer(final com.a.a.a.c.a.d mpd, final boolean shouldBeProtected) {
        if (shouldBeProtected) {
            final String deviceId = settings.getParam("DeviceId");
            final String obletraPortal = settings.getParam("ObletraPortal");
            final String licenseUrl = settings.getParam("CencWidevineLicenseUrl");

            // Here shouldBeProtected is always true, so the result rests on
            // validateModularSettings alone.
            if (!shouldBeProtected || SettingsValidator.validateModularSettings(deviceId, obletraPortal, licenseUrl, errorListener)) {
                Logger.info("PlayerView", String.format("Settings: deviceId: %s obletraPortal: %s licenseUrl: %s", deviceId, obletraPortal, licenseUrl));
                startMpdPlayback(mpd);
            }
        } else {
            Logger.error("PlayerView", "setupDashPlayer - Playing non-protected mpd's is not implemented");
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Classifies the URL, may rewrite its scheme, and then validates it. The play path is chosen
     * only in the validation callback. On this path only Widevine Classic is fixed early; DASH and
     * progressive are decided later from originalUrl.
     */
    private void detectFiletype(String url) {
        // A type found for an earlier source of this view does not carry over.
        drmType = null;
        final String lowerCaseUrl = url.toLowerCase(Locale.US);
        if (lowerCaseUrl.startsWith("http://") && lowerCaseUrl.endsWith(".wvm")) {
            // Widevine Classic
            Logger.info("PlayerView", "PlayerView Detected WVM filetype url: " + url);
            drmType = DrmType.WIDEVINE_CLASSIC;
        } else if (lowerCaseUrl.startsWith("http://") && CencUtils.isDashManifest(url)) {
            Logger.info("PlayerView", String.format("PlayerView Detected MPD filetype url: %s", url));
        }

        // An HTTPS URL ending in .wvm or .xml is treated as Widevine Classic and switched to HTTP.
        // The regex is case-insensitive, so an uppercase scheme is replaced too.
        if (lowerCaseUrl.startsWith("https://") && (lowerCaseUrl.endsWith(".wvm") || lowerCaseUrl.endsWith(".xml"))) {
            // Widevine Classic
            Logger.warn("PlayerView", String.format("Url is HTTPS and Widevine Classic. Widevine Classic does not support HTTPS. Url: %s", url));
            Logger.info("PlayerView", "Attempting to load " + url + " on HTTP instead of HTTPS.");
            url = url.replaceAll("(?i)https://", "http://");
            Logger.debug("PlayerView", "HTTP url: " + url);
            drmType = DrmType.WIDEVINE_CLASSIC;
        }

        // Captures the possibly rewritten URL in a final local so the anonymous callback can read
        // it.
        final String originalUrl = url;

        /**
         * Starts playback for the detected type once the url has been validated.
         */
        ServiceCallback validateVideoUriCallback = new ServiceCallback() {
            @Override
            public void onServiceEvent(final Object success) {
                Boolean returnCode = (Boolean) success;
                // Only a true result starts playback. Any other result reports a 404 error through
                // errorListener, if one is set.
                if (returnCode) {
                    Logger.info("PlayerView", "PlayerView validateVideoUri(" + originalUrl + ") returned true");

                    // create playInfoRequest and put inside global variable for access by ProgressCallbackThread
                    playInfoUrl = settings.getParam("PlayInfoUrl");
                    analyticsUrl = settings.getParam("AnaliticsUrl");
                    // The request is built from this.url, which is the URL given to loadSource.
                    // For an XML source this is the list URL, not the resolved video URL.
                    playInfoRequest = buildPlayInfoRequest();

                    // drmType was set before validation, so Widevine Classic is tested first.
                    // Everything else is sorted by the DASH manifest check on the validated URL.
                    if (drmType == DrmType.WIDEVINE_CLASSIC) {
                        if (!DrmUtilities.isWidevineClassicSupported(context)) {
                            // Widevine Classic is not supported on this device.
                            if (PlayerFragment.instance != null) {
                                PlayerFragment.instance.showWidevineNotSupported();
                            }
                        } else {
                            String wvUrl = originalUrl.replace("http://", "widevine://");
                            initWidevine(wvUrl, startTime);
                        }
                    } else if (CencUtils.isDashManifest(originalUrl)) {
                        startDashPlayback(originalUrl);
                    } else {
                        drmType = DrmType.UNENCRYPTED_MP4;
                        Logger.info("PlayerView", "Starting playback of non drm video");
                        startPlayback(originalUrl);
                    }
                } else {
                    Logger.error("PlayerView", "Error Starting Video: Error Code 404");
                    if (errorListener != null) {
                        errorListener.onErrorMessage("Error Starting Video: Error Code 404", false, true);
                    }
                }
            }
        };
        new UriValidator().validate(url, errorListener, validateVideoUriCallback);
    }

    /**
     * Creates a Widevine Classic DRM session, waits up to drmTimeoutMillis for its callback, and
     * plays only on status 0. Missing settings or invalid values report an error, or leave
     * validateClassicSettings to report it.
     */
    private void initWidevine(String uri, int startTime) {
        Logger.info("PlayerView", "Initializing WV with url: " + uri);
        // Without initialize, settings is null. This branch reports error_516 instead of reading
        // any parameter.
        if (settings == null) {
            final String error = context.getString(R.string.error_516);

            Logger.error("PlayerView", error);
            if (errorListener != null) {
                errorListener.onErrorMessage(error, false, true);
            }
        } else {
            final String deviceId = settings.getParam("DeviceId");
            final String portal = settings.getParam("Portal");
            final String obletraPortal = settings.getParam("ObletraPortal");
            final String licenseUrl = settings.getParam("LicenseServerUrl");

            if (SettingsValidator.validateClassicSettings(deviceId, portal, obletraPortal, licenseUrl, errorListener)) {
                Logger.info("PlayerView", "Settings: deviceId: " + deviceId + " portal: " + portal + " obletraPortal: " + obletraPortal + " licenseUrl: " + licenseUrl);

                // The listener is registered before initialize is called, so a callback that
                // arrives during the request still reaches onDrmStatus or onDrmError.
                drmSession = new WidevineDrmManager(deviceId, portal, obletraPortal, licenseUrl);
                drmSession.setListener(this);
                // This flag is cleared before the request, so a ready flag left from an earlier
                // session cannot end the wait early.
                drmReady = false;
                // When initialize returns false, the && below skips the wait and playback does not
                // start.
                boolean rightsRequested = drmSession.initialize(context, uri);

                //wait till drm finished
                long elapsedSeconds = System.currentTimeMillis();

                // Playback starts only if the DRM callback arrived within the timeout and reported
                // status 0. Any other status, a timeout, or a request that was never sent leaves the
                // view without playback.
                if (rightsRequested && awaitDrmReady()) {
                    if (drmStatus == 0) //no error
                    {
                        startPlayback(uri);
                    }
                }

            }
        }
    }

    /**
     * Returns an absolute http or https URL unchanged. Any other value is joined to the directory
     * of currentUrl, meaning everything up to its last slash.
     */
    private String resolveRelativeUrl(String url, String currentUrl) {

        if (url.toLowerCase(Locale.US).startsWith("http:") || url.toLowerCase(Locale.US).startsWith("https:")) {
            return url;
        } else {
            // Example: with a base ending in dir/list.xml, "a.mp4" keeps that slash and gives
            // dir/a.mp4. "/a.mp4" drops the slash and gives the same dir/a.mp4, not a path from
            // the host root.
            return currentUrl.substring(0, currentUrl.lastIndexOf("/") + (url.startsWith("/") ? 0 : 1)) + url;
        }

    }

    /**
     * Chooses Marlin or Widevine Modular for a DASH URL from the drmType setting. It needs
     * settings, and reports error_616 without them.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startDashPlayback(final String url) {
        Logger.info("PlayerView", String.format("Initializing DASH playback with mpdUrl: %s", url));

        if (settings == null) {
            final String error = getContext().getString(R.string.error_616);
            Logger.error("PlayerView", error);
            if (errorListener != null) {
                errorListener.onErrorMessage(error, false, true);
            }
        } else {
            // XML track lists are cleared here, so the DASH players receive null video and
            // subtitle lists.
            videoNodes = null;
            textStreams = null;

            // The player is created before the manifest loads, so the asynchronous callbacks
            // normally find it in place.
            if (player == null) {
                initPlayer();
            }
            // Only a drmType of Marlin, in any case, selects Marlin. A missing, empty or other
            // value selects Widevine Modular.
            if (!TextUtils.isEmpty(settings.getParam("drmType")) && settings.getParam("drmType").equalsIgnoreCase("Marlin")) {
                drmType = DrmType.MARLIN;
                getMpdForMarlin(url, null);
            } else {
                drmType = DrmType.WIDEVINE_MODULAR;
                setupModularWidevine(url);
            }
        }
    }

    /**
     * Loads the manifest on the main looper and hands the result to setupDashPlayer. An exception
     * during setup becomes error_699, and a load failure reported as an IOException becomes
     * error_616.
     */
    private void setupModularWidevine(String mpdUrl) {
        final com.a.a.a.h.g.b_2<com.a.a.a.c.a.d> callback = new com.a.a.a.h.g.b_2<com.a.a.a.c.a.d>() {
            @Override
            public void a(final com.a.a.a.c.a.d mpd) {
                // Whether a track is protected decides whether setupDashPlayer validates and
                // plays, or throws.
                final boolean shouldBeProtected = CencUtils.hasProtectedTrack(mpd);

                try {
                    setupDashPlayer(mpd, shouldBeProtected);
                } catch (final Exception e) {
                    Logger.debugException("PlayerView", "Error during DASH player setup", e);
                    if (errorListener != null) {
                        final String error = PlayerView.this.getContext().getString(R.string.error_699);
                        errorListener.onErrorMessage(error, false, true);
                    }
                }
            }

            @Override
            public void a(IOException error) {
                Logger.debugException("PlayerView", "onSingleManifestError", error);
                if (errorListener != null) {
                    final String message = getContext().getString(R.string.error_616);
                    errorListener.onErrorMessage(message, false, true);
                }
            }
        };
        // The main looper is passed so the callback runs on the UI thread, where the view and
        // player are touched.
        ManifestLoader.loadManifest(mpdUrl, callback, context, Looper.getMainLooper());
    }

    /**
     * Plays a progressive or Widevine Classic URI from startTime. It then starts the report loop
     * and the remote key listener, as the DASH paths do.
     */
    private void startPlayback(final String uri) {
        Logger.info("PlayerView", "PlayerView startPlayback called");
        if (player == null) {
            initPlayer();
        }

        player.setVideoTracks(videoNodes);
        player.setSubtitleLanguages(textStreams);
        // startTime is in seconds, and bumper is passed as well.
        player.play(uri, startTime, bumper);

        startOffsetCallbackLoop();

        attachKeyListener();
    }

    /**
     * Posts one PlayComplete tracking event near the end of a non-bumper video. It needs an
     * analytics URL and a player, and sends at most once per view.
     */
    private void checkPlayComplete(int offset) {
        // Read once, as in the report loop that calls this.
        final MediaPlayerWrapper player = this.player;
        // check for posting playComplete event
        if (analyticsUrl != null && player != null && !bumper) {
            // Duration is in ms and is integer-divided to seconds. For 3600 s the 90% mark is 3240
            // and the last-minute mark is 3540, so 3241 fires first. For 300 s the marks are 270
            // and 240, so 240 fires first.
            if (!playCompleteSent && (offset > (player.getDuration() / 1000) * 0.9 || (player.getDuration() / 1000) - offset <= 60)) {
                Logger.info("PlayerView", "OffsetCallbackLoop sending PlayComplete event analyticsUrl = " + analyticsUrl);
                // The flag is set before the post, so a slow or failing post cannot cause a second
                // event on a later pass.
                playCompleteSent = true;
                eventTracker.setAction("PlayComplete");
                eventTracker.setCategory("Video");
                eventTracker.setLabel(title);
                eventTracker.setUri(url);
                eventTracker.setPortalId(settings.getParam("ObletraPortal"));
                eventTracker.setSessionId(settings.getParam("sessionId"));
                playbackInfoPoster.postTrackingEvent(analyticsUrl, eventTracker);
            }
        }
    }

    /**
     * Posts the given position in seconds to the play-info URL. It is skipped for bumpers, and
     * skipped when validation never stored a URL.
     */
    private void reportProgress(int offset) {
        if (playInfoUrl != null && !bumper) {
            Logger.info("PlayerView", "OffsetCallbackLoop calling mobilePlayInfoUrl: " + playInfoUrl);
            // The shared request object is changed in place, so each post carries the latest
            // position.
            playInfoRequest.setPlaybackPosition(offset);
            playbackInfoPoster.postPlayInfo(playInfoUrl, playInfoRequest);
        }
    }

    /**
     * Builds the play-info body from the current settings, the loadSource URL and startTime.
     */
    private PlayInfo buildPlayInfoRequest() {
        int contentId = 0;
        // A missing contentId becomes 0. A value that is not a number makes parseInt throw
        // NumberFormatException.
        if (settings.getParam("contentId") != null) {
            contentId = Integer.parseInt(settings.getParam("contentId"));
        }
        final String deviceId = settings.getParam("DeviceId");
        PlayInfo playInfo = new PlayInfo();
        playInfo.setContentUrl(url);
        playInfo.setDeviceId(deviceId);
        playInfo.setPlaybackPosition(startTime);
        playInfo.setContentId(contentId);
        return playInfo;
    }

    /**
     * Blocks the calling thread in 100 ms sleeps until a DRM callback sets drmReady. It returns
     * false once more than drmTimeoutMillis has passed since the call.
     */
    private boolean awaitDrmReady() {
        final long waitStart = System.currentTimeMillis();

        while (!drmReady) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only printed and the wait goes on, so interruption does not
                // shorten the 20 s limit.
                e.printStackTrace();
            }

            // The time check comes after each sleep, so the wait can run up to one poll past the
            // limit.
            if (System.currentTimeMillis() - waitStart > drmTimeoutMillis) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hook up key events to a View so that remote controls
     * will pause and resume and seek through the video with the directional controls.
     */
    private void attachKeyListener() {
        // Key handling is attached to the fragment's root view, not to this SurfaceView.
        View viewToAttachTo = null;

        if (PlayerFragment.instance != null) {
            viewToAttachTo = PlayerFragment.instance.getView();
        }

        // No listener is attached when the fragment or its view is missing, or when controls are
        // disabled.
        if (viewToAttachTo != null && controlsEnabled) {
            // The remote is built with the player that exists at this moment. Each play path calls
            // this method again, and setOnKeyListener replaces the previous listener.
            final RemoteControlView remote = new RemoteControlView(context, viewToAttachTo, player, PlayerFragment.instance.isPlaybackEnabled());

            viewToAttachTo.setFocusableInTouchMode(true);
            viewToAttachTo.requestFocus();
            // The listener returns true for every event, so all keys that reach this view are
            // consumed, including unhandled ones.
            viewToAttachTo.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    Logger.info("PlayerView", String.format("PlayerView onKey called with keyCode: %d", keyCode));

                    // Volume keys act on key down. All other keys act on key up, so holding a
                    // navigation key fires it only once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // AUDIO VOLUME ADJUSTMENT
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                Logger.verbose("PlayerView", "KEYCODE_VOLUME_UP");
                                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                // Volume changes apply to STREAM_MUSIC with FLAG_SHOW_UI, so the
                                // system volume panel is shown.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                                break;
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                Logger.verbose("PlayerView", "KEYCODE_VOLUME_DOWN");
                                AudioManager audioManager2 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                audioManager2.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                                break;
                            case KeyEvent.KEYCODE_VOLUME_MUTE:
                                Logger.verbose("PlayerView", "KEYCODE_VOLUME_MUTE");
                                AudioManager audioManager3 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                // Mute sets the music stream volume to 0 rather than toggling a
                                // mute state, so pressing it again does not restore the level.
                                audioManager3.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                                break;
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            // Home and the red program key both open the launcher, then close the
                            // player through the fragment.
                            case KeyEvent.KEYCODE_HOME:
                            case KeyEvent.KEYCODE_PROG_RED:
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                // FLAG_ACTIVITY_NEW_TASK starts the home activity as a separate
                                // task.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                if (PlayerFragment.instance != null) {
                                    PlayerFragment.instance.startActivity(i);
                                    PlayerFragment.instance.closePlayer();
                                }
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                if (PlayerFragment.instance != null) {
                                    PlayerFragment.instance.closePlayer();
                                }
                                break;
                            // The directional keys and Enter only reveal the controls. Any seeking
                            // is left to RemoteControlView.
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                remote.showControls();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                remote.togglePlayPause();
                                break;
                            // Next and previous show the controls and then change speed, forward
                            // or backward, through the remote.
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                remote.showControls();
                                remote.speedUp();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                remote.showControls();
                                remote.speedDown();
                                break;
                            default:
                                Logger.info("PlayerView", String.format("PlayerView onKeyDown unhandled. keyCode: %d", keyCode));
                        }
                    }
                    return true;
                }
            });}
    }

    /**
     * Loads or reuses the manifest for mpdUrl and starts Marlin playback with the given audio
     * language, or the first track when the language is null. Load errors report error_716.
     */
    public void getMpdForMarlin(final String mpdUrl, final String audioLanguage)
    {
        Logger.debug("PlayerView", "PlayerView:getMpdForMarlin() called with: mpdUrl = [" + mpdUrl + "], audioLanguage = [" + audioLanguage + "]");
        com.a.a.a.h.g.b_2<com.a.a.a.c.a.d> callback = new com.a.a.a.h.g.b_2<com.a.a.a.c.a.d>() {
            @Override
            public void a(com.a.a.a.c.a.d mpd) {
                // The result is stored before playback starts, so a later call with the same URL
                // skips the download even if this start fails.
                mpdCache.put(mpdUrl, mpd);
                startMarlinPlayback(mpd, mpdUrl, audioLanguage);
            }

            @Override
            public void a(IOException error) {
                if (errorListener != null) {
                    final String message = getContext().getString(R.string.error_716);
                    errorListener.onErrorMessage(message, false, true);
                }
            }
        };

        // The parsed MPD is cached by URL so that switching audio language does not download the
        // manifest again. The cache exists only after initialize has run.
        if (!mpdCache.containsKey(mpdUrl)) {
            ManifestLoader.loadManifest(mpdUrl, callback, context, Looper.getMainLooper());
        } else {
            // MPD url exists in the cache. Pass it in to startMarlinPlayback method
            startMarlinPlayback(mpdCache.get(mpdUrl), mpdUrl, audioLanguage);
        }
    }

    /**
     * Creates a MediaPlayerWrapper and copies in the listeners, views and icons stored on this
     * view. Setters called after this point reach the player only on the next initPlayer.
     */
    private void initPlayer() {
        player = new MediaPlayerWrapper(context, PlayerView.this);

        player.setErrorListener(errorListener);
        player.setCompletionListener(completionListener);
        player.setTrackListener(PlayerView.this.subtitleListener);
        player.setLoadingView(statusMessageView);
        // This may be null on the first creation. startMarlinPlayback passes the list on once it
        // has it.
        player.setLanguageList(availableLanguages);

        // Icons and the logo are optional. A null value is not forwarded, so the wrapper keeps
        // whatever it uses without them.
        if (volumeThumbnail != null) {
            player.setVolumeThumbnail(volumeThumbnail);
        }

        if (subtitleIcon != null) {
            player.setSubtitleIcon(subtitleIcon);
        }

        if (audioLanguageIcon != null) {
            player.setSettingsIcon(audioLanguageIcon);
        }

        if (companyLogo != null) {
            player.setPosterView(companyLogo);
        }
    }

    /**
     * Only records that the UI is visible. Touch toggling and the system UI listener check this
     * flag.
     */
    public void showControls() {
        uiVisible = true;
    }

    public void hideControls() {
        uiVisible = false;
    }

    /**
     * Does nothing while controls are disabled. Otherwise it requests full-screen,
     * hidden-navigation flags with a stable layout.
     */
    public void hideSystemUi() {
        if (!controlsEnabled) {
            return;
        }

        setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Background loop that wakes every progressOffsetSeconds and, while playing, sends the
     * position in seconds to the listener, the play-info URL and the completion check.
     */
    private class OffsetCallbackLoop implements Runnable {

        @Override
        public void run() {
            Logger.info("PlayerView", "OffsetCallbackLoop run called");

            // The loop ends when the flag is cleared or when an interrupt breaks a sleep.
            // stopOffsetCallbackLoop does both.
            while (offsetThreadRunning) {
                try {
                    // progressOffsetSeconds defaults to 30 and can be changed through
                    // setOnProgressOffsetListener. The loop reads the value again on each pass, so
                    // a change takes effect after the current sleep.
                    Thread.sleep(progressOffsetSeconds * 1000);

                    // One read of the field: a stop on the UI thread may clear it during this pass.
                    final MediaPlayerWrapper player = PlayerView.this.player;
                    if (player != null && player.isPlaying()) {
                        // Position is in ms and integer-divided, so 29,999 ms is reported as 29.
                        int offset = (player.getCurrentPosition() / 1000);
                        // A position of 0 s is skipped, so nothing is reported in the first second
                        // of playback.
                        if (offset > 0) {
                            Logger.info("PlayerView", "OffsetCallbackLoop fired, offset: " + offset);
                            // These run on the loop thread, not the UI thread, so listeners and
                            // posters are called from the background.
                            notifyProgressOffset(offset);
                            reportProgress(offset);
                            checkPlayComplete(offset);
                        }
                    }
                } catch (InterruptedException e) {
                    Logger.info("PlayerView", "OffsetCallbackLoop run received interrupt");
                    return;
                }
            }

            Logger.info("PlayerView", "OffsetCallbackLoop run exiting");
        }
    }

    /**
     * Starts at most one loop thread. Both the thread reference and the flag must show it as
     * stopped.
     */
    private void startOffsetCallbackLoop() {
        Logger.info("PlayerView", "startOffsetCallbackLoop called");
        if (offsetThread == null && !offsetThreadRunning) {
            offsetThread = new Thread(new OffsetCallbackLoop());
            offsetThreadRunning = true;
            Logger.info("PlayerView", "starting offsetCallBackThread");
            offsetThread.start();
        } else {
            Logger.info("PlayerView", "startOffsetCallbackLoop called with already started thread");
        }
    }

    /**
     * Stops the loop by interrupting its sleep and clearing the flag. It does nothing when no loop
     * is running.
     */
    public void stopOffsetCallbackLoop() {
        Logger.info("PlayerView", "stopOffsetCallbackLoop called");
        if (offsetThread != null && offsetThreadRunning) {
            // Clearing the listener means a restarted loop notifies no one until
            // setOnProgressOffsetListener is called again.
            progressListener = null;
            Logger.info("PlayerView", "stopping _offsetCallbackThread");
            // The interrupt wakes the thread at once instead of letting it finish a sleep of up to
            // progressOffsetSeconds.
            offsetThread.interrupt();
            offsetThreadRunning = false;
            offsetThread = null;
        } else {
            Logger.info("PlayerView", "stopOffsetCallbackLoop called with already stopped thread");
        }
    }

    /**
     * Forwards the offset to the progress listener if one is set. The listener is cleared whenever
     * the loop stops.
     */
    public void notifyProgressOffset(int offset) {
        if (progressListener != null) {
            Logger.info("PlayerView", "OffsetCallbackLoop calling onProgressOffsetListener");
            progressListener.onProgressOffset(offset);
        }
    }

    /**
     * DRM callback with a status and message. The status is stored first and the flag second, so
     * awaitDrmReady sees the final status once it leaves its wait.
     */
    @Override
    public void onDrmStatus(final int status, final String msg) {
        Logger.info("PlayerView", "view - onDrmStatus called with msg: " + msg + " , status: " + status);
        drmStatus = status;
        drmReady = true;
    }

    /**
     * Reports the failure through errorListener and then ends the DRM wait. Its error code becomes
     * the status, so playback starts only if that code is 0.
     */
    @Override
    public void onDrmError(final DrmFailure error) {
        Logger.info("PlayerView", "view - onDrmError called: : " + error.toString());
        errorListener.onPlayerError(error);
        drmStatus = error.errorCode;
        drmReady = true;
    }

    /**
     * Stores the settings, creates the poster for the two post URLs, hooks the system UI
     * visibility listener, and creates the manifest cache. The view's context must be an Activity,
     * or the cast throws ClassCastException.
     */
    @Override
    public void initialize(final RequestParams params) {
        settings = params;
        Logger.debug("PlayerView", "Received settings in initialize Portal: " + params.getParam("Portal") + " LicenseServerUrl: " + params.getParam("LicenseServerUrl"));

        //create event trackers
        playbackInfoPoster = new PlayInfoPoster(params.getParam("postPlaybackInfoUrl"), params.getParam("postTrackingEventUrl"));

        ((Activity) getContext()).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(final int visibility) {
                // The player is told whether the system bars are shown again only while the UI is
                // marked visible.
                if (PlayerView.this.uiVisible && controlsEnabled && player != null) {
                    // Only the fully visible flag value counts as shown. Any other visibility
                    // value is treated as hidden.
                    if (visibility == SYSTEM_UI_FLAG_VISIBLE) {
                        player.onSystemUiShown();
                    } else {
                        player.onSystemUiHidden();
                    }
                }
            }

        });

        // Created here, so any Marlin load before initialize has no cache to use.
        mpdCache = new HashMap<>();
    }

    /**
     * Stops any current playback and records the source, title, start time and bumper state. It
     * then either fetches an XML list or classifies the URL directly. Playback itself starts
     * later, in asynchronous callbacks.
     */
    @Override
    public void loadSource(final String url, final int startTimeSeconds, final String titleToDisplay, final boolean isBumper) {
        Logger.debug("PlayerView", "PlayerView play called with: url = [" + url + "], startTime = [" + startTimeSeconds + "], title = [" + titleToDisplay + "], isBumper = [" + isBumper + "]");

        // stop discards any current player, so each load starts from a fresh
        // MediaPlayerWrapper.
        stop();
        // stop ends the loop only when a player exists, so this call also covers a loop left
        // running without one.
        stopOffsetCallbackLoop();

        // A lowercased copy is kept for the scheme and extension checks, which compare against
        // lowercase literals. The URL itself is loaded as given, since its path and query may be
        // case-sensitive.
        final String lowerCaseUrl = url.toLowerCase(Locale.US);

        bumper = isBumper;
        this.url = url;
        this.title = titleToDisplay;
        // Bumpers always start at 0, whatever start time is passed in.
        this.startTime = isBumper ? 0 : startTimeSeconds;

        // check if url is markup file which contains bitrate list
        final boolean isXmlMarkupFile = (lowerCaseUrl.startsWith("https://") || lowerCaseUrl.startsWith("http://")) && lowerCaseUrl.endsWith(".xml");

        // HANDLE MARKUP FILE
        if (isXmlMarkupFile) {
            // Download and parse the XML, then play the first video url listed in it
            Logger.debug("PlayerView", "PlayerView Detected XML filetype url: " + lowerCaseUrl);

            // Runs when the XML fetch finishes. A null result reports error 599; otherwise the
            // first video element's src is resolved against the list URL and classified.
            ServiceCallback playXmlCallback = new ServiceCallback() {
                @Override
                public void onServiceEvent(final Object xml) {
                    Logger.debug("PlayerView", "Fetching and parsing xml complete. Xml path " + lowerCaseUrl);

                    // errorListener is called here without a null check, unlike the other error
                    // paths in this class.
                    if (xml == null) {
                        Logger.warn("PlayerView", "Parsed XML came back as null.");
                        errorListener.onErrorMessage("Error Starting Video: Error code 599", false, true);
                    } else {
                        final Document document = (Document) xml;

                        // Both node lists are stored on the view so the play path can pass them to
                        // the player.
                        PlayerView.this.videoNodes = document.getElementsByTagName("video");
                        PlayerView.this.textStreams = document.getElementsByTagName("textstream");

                        // Only item 0 is used. A list without any video element gives null here,
                        // and the cast and getAttribute call then fail.
                        String xmlUrl = resolveRelativeUrl(((Element) PlayerView.this.videoNodes.item(0)).getAttribute("src"), url);
                        Logger.debug("PlayerView", "Using first url in XML. Url: " + xmlUrl);
                        detectFiletype(xmlUrl);
                    }
                }
            };

            Logger.debug("PlayerView", "Fetching and parsing xml " + lowerCaseUrl);
            // The original URL is fetched, not the lowercased copy, so case-sensitive paths still
            // match.
            new XmlFetchTask(url, errorListener, playXmlCallback).execute();
        }
        else {
            // Non-XML URLs, including any http or https URL not ending in .xml, go straight to
            // classification.
            detectFiletype(url);
        }
    }

    /**
     * Stored for later use. A player already running keeps the listener it was given in
     * initPlayer.
     */
    @Override
    public void setErrorListener(final VideoPlayerControls.ErrorListener errorListener) {
        Logger.info("PlayerView", "PlayerView setErrorListener called");
        this.errorListener = errorListener;
    }

    @Override
    public void setCompletionListener(final VideoPlayerControls.CompletionListener completionListener) {
        Logger.info("PlayerView", "PlayerView setCompletionListener called");
        this.completionListener = completionListener;
    }

    /**
     * Stops playback. It posts the final position, tears down the player and returns the
     * position in seconds, or 0 if there was no player.
     */
    @Override
    public int stop() {
        // The return value is in seconds. 0 means there was no player.
        int currentPosition = 0;
        Logger.info("PlayerView", "PlayerView stop called");
        // The final position is posted before teardown, while the player can still report it.
        // Nothing is posted if it was not playing.
        reportCurrentPosition();

        if (player != null) {
            // The loop is stopped before the player is released, so a pass cannot begin on a
            // player that is shutting down.
            stopOffsetCallbackLoop();
            currentPosition = player.getCurrentPosition() / 1000;
            player.stopPlayback();
            player.hideUpperControls();
            player.hideLowerControls();
        }
        // Cleared in every case, so the next play path builds a new player through initPlayer.
        player = null;
        return currentPosition;
    }

    /**
     * Posts the current position in seconds only when a player exists and is playing.
     */
    public void reportCurrentPosition() {
        if (player != null) {
            if (player.isPlaying()) {
                int currentPosition = player.getCurrentPosition() / 1000;
                reportProgress(currentPosition);
            }
        }
    }

    /**
     * Reports whether the media is currently playing.
     *
     * @return true while a player exists and is playing
     */
    @Override
    public boolean isPlaying() {
        // True only when the wrapper holds one of its underlying players and reports that it is
        // playing.
        if (player != null && (player.getMediaPlayer() != null || player.getExoPlayer() != null)) {
            return player.isPlaying();
        }

        return false;
    }

    @Override
    public int getDuration() {
        // Returns the duration in ms, or -1 without a player.
        return player != null ? player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // Returns the position in ms, not seconds, or -1 without a player.
        return player != null ? player.getCurrentPosition() : -1;
    }

    public long getBufferedPosition() {
        // Returns 0 unless a player and its ExoPlayer exist.
        return (player != null && player.getExoPlayer() != null) ? player.getExoPlayer().f() : 0;
    }


    @Override
    public int getBufferPercentage() {
        // Returns 0 without a player; otherwise the wrapper's percentage.
        return (player == null) ? 0 : player.getBufferPercentage();
    }

    @Override
    public int pause(boolean bPause) {
        // Returns the position in seconds at the moment of the call, or 0 without a player.
        int currentPosition = 0;
        Logger.debug("PlayerView", "pause() called with: bPause = [" + bPause + "]");
        if (player != null) {
            currentPosition = player.getCurrentPosition() / 1000;

            // Pausing also stops the loop, which clears progressListener. After resuming, posts
            // and the completion check continue, but the listener is called only once it is set
            // again.
            if (bPause) {
                stopOffsetCallbackLoop();
                player.pause();
            } else {
                startOffsetCallbackLoop();
                player.start();
            }
        }

        return currentPosition;
    }

    /**
     * Never returns null. A missing player or a null list gives an empty list.
     */
    public List<String> getAvailableSubtitles() {
        List<String> subtitleNames = null;

        if (player != null) {
            subtitleNames = player.getSubtitleLanguages();
        }

        if (subtitleNames == null) {
            subtitleNames = new ArrayList<String>();
        }

        return subtitleNames;
    }

    /**
     * Returns the wrapper's video track names, or an empty list, never null.
     */
    public List<String> getAvailableAudioLanguages() {
        List<String> audioLanguages = null;

        if (player != null) {
            audioLanguages = player.getVideoTrackNames();
        }

        if (audioLanguages == null) {
            audioLanguages = new ArrayList<String>();
        }

        return audioLanguages;
    }

    /**
     * loadSource overwrites this value. It counts only if set after loadSource and before a play
     * path reads startTime.
     */
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * The index is passed through unchanged. Nothing happens without a player.
     */
    public void setSubtitle(int index) {
        if (player != null) {
            player.selectSubtitleTrack(index);
        }
    }

    /**
     * Passes the index to selectVideoTrack, the same call startMarlinPlayback uses for the chosen
     * audio language.
     */
    public void setAudioLanguage(int index) {
        if (player != null) {
            player.selectVideoTrack(index);
        }
    }

    /**
     * Sets both the listener and the interval. A running loop uses the new interval only after its
     * current sleep ends.
     */
    @Override
    public void setOnProgressOffsetListener(final VideoPlayerControls.SeekListener listener, int seconds) {
        Logger.info("PlayerView", "PlayerView setOnProgressOffsetListener called");
        progressListener = listener;
        progressOffsetSeconds = seconds;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The position is in ms, as getCurrentPosition returns. Nothing happens without a player.
     */
    @Override
    public void setCurrentPosition(final int positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /**
     * Stored and handed to the next player created by initPlayer, and to Marlin setup.
     */
    public void setStatusMessageView(final TextView statusMessageView) {
        this.statusMessageView = statusMessageView;
    }

    /**
     * Back stops playback here. The event then still goes to the default handling in super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.info("PlayerView", "PlayerView onKeyDown called");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stop();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * This flag gates the remote keys, touch toggling and system UI hiding.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        // The flag is read when keys are attached, on touch, when system UI is hidden and in the
        // visibility callback, so a change affects only later checks.
        Logger.info("PlayerView", "mediaPlayerControlsEnabled() called with: controlsEnabled = [" + enabled + "]");
        controlsEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Logger.info("PlayerView", "onTouchEvent called");

        // Controls toggle only on ACTION_DOWN, and only with a player, a visible UI and controls
        // enabled. Other actions are consumed silently.
        if (controlsEnabled && player != null && uiVisible && event.getAction() == MotionEvent.ACTION_DOWN) {
            player.toggleMediaControls(5); // show for 5 seconds
        } else if (player == null || !uiVisible) {
            Logger.info("PlayerView", "onTouchEvent skipped as no media player is setup");

        }

        // Every touch is consumed, whether or not the controls were toggled.
        return true;
    }

    /**
     * Stored only. initPlayer passes it to the next player when it is not null.
     */
    @Override
    public void setVolumeThumbnail(Drawable volumeThumbnail) {
        this.volumeThumbnail = volumeThumbnail;
    }

    /**
     * Stored only. It reaches a player through initPlayer.
     */
    @Override
    public void setSubtitleIcon(Drawable subtitleIcon) {
        this.subtitleIcon = subtitleIcon;
    }

    /**
     * Stored only. It is passed to the next player as its track listener.
     */
    @Override
    public void setSubtitleListener(VideoPlayerControls.SubtitleListener sl) {
        this.subtitleListener = sl;
    }

    /**
     * Stored only. It becomes the player's settings icon in initPlayer.
     */
    @Override
    public void setAudioLanguageIcon(Drawable audioLanguageIcon) {
        this.audioLanguageIcon = audioLanguageIcon;
    }

    /**
     * Stored only. It becomes the player's poster view in initPlayer.
     */
    @Override
    public void setCompanyLogoImageView(ImageView logoImageView) {
        this.companyLogo = logoImageView;
    }
}

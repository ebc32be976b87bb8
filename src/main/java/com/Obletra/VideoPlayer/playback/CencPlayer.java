/*
 * Plays a parsed manifest, protected or not, on a given Surface. The constructor creates the
 * player, and setupExoPlayer then builds everything else. It makes a DRM session manager only when
 * the manifest has a protected track, and builds video, audio and text renderers over one shared
 * load control and one handler. It then registers them, attaches the surface, selects the text
 * track and finally starts. The video and audio renderers receive the same session manager or the
 * same null, so their DRM and plain paths always match. Player errors the handler recognises reach
 * errorListener as non-critical and retriable.
 */
package com.Obletra.VideoPlayer.playback;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.widget.TextView;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.VideoPlayerControls;
import com.a.a.a.f_2;
import com.a.a.a.g_2;
import com.a.a.a.h_2;
import com.a.a.a.m;
import com.a.a.a.n;
import com.a.a.a.z;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CencPlayer {

    private final String userAgent;

    private String drmLicenseUrl;
    private String portalId;
    private TextView[] captionViews;
    private VideoPlayerControls.ErrorListener errorListener;

    private Context context;
    private Surface surface;
    private h_2 player;


    public CencPlayer(Context context, Surface surface, String drmLicenseUrl, String portalId, TextView[] captionViews, VideoPlayerControls.ErrorListener errorListener) {

        this.context = context;
        this.surface = surface;
        this.drmLicenseUrl = drmLicenseUrl;
        this.portalId = portalId;
        this.captionViews = captionViews;
        this.errorListener = errorListener;

        // The user agent is passed to each data source and the subtitle renderer.
        userAgent = CencUtils.getUserAgent(context, "AcmeStreamClient");

        // Created here so getPlayer returns it before setup and createDrmSessionManager can call
        // player.a().
        player = h_2.b_2.a(3, 1000, 5000);

    }

    public h_2 getPlayer() {
        return player;
    }


    public void setupExoPlayer(final com.a.a.a.c.a.d mpd) throws com.a.a.a.d.j{

        Logger.debug("CencPlayer", "setupExoPlayer() called");

        // On older releases the error is reported and nothing is built, so player stays without
        // renderers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            errorListener.onErrorMessage("Only Android version 4.3+ is supported", false, false);
            return;
        }

        f_2 loadControl = new f_2(new com.a.a.a.g.i(65536));

        // Runs on the thread that calls setupExoPlayer, so that call needs a thread with a Looper.
        Handler mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                boolean handledMessage = false;

                Logger.info("CencPlayer", String.format("handleMessage: %s", msg.toString()));
                switch (msg.what) {
                    // Message 4 carrying a g_2 is reported with isCritical false and shouldRetry
                    // true, then player.c() runs. Any other message returns false and is left
                    // unhandled.
                    case 4:
                        if (msg.obj instanceof g_2) {
                            errorListener.onErrorMessage(((g_2)msg.obj).getMessage(), false, true);
                            player.c();
                            handledMessage = true;
                        }
                        break;
                }
                return handledMessage;
            }
        });

        // Null when the manifest has no protected track, which selects the plain renderer
        // constructors below.
        com.a.a.a.d.i<com.a.a.a.d.e> drmSessionManager = createDrmSessionManager(mpd, mainHandler);

        // Build the video renderer.
        com.a.a.a.q videoRenderer = createVideoRenderer(mpd, loadControl, mainHandler, drmSessionManager);

        // Build the audio renderer.
        m audioRenderer = createAudioRenderer(mpd, loadControl, mainHandler, drmSessionManager);

        // Build the text renderer.
        com.a.a.a.f.g textRenderer = TextTrackUtils.createSubtitleRenderer(mpd, captionViews, loadControl, mainHandler, userAgent, context);

        // Register renderers.
        player.a(new z[] {videoRenderer, audioRenderer, textRenderer});

        // Connect the video renderer to the player
        player.a(videoRenderer, 1, surface);

        // Connect the text renderer to the player (components must be registered already)
        TextTrackUtils.selectTrack(player, 2);

        // Called last, once renderers are registered, the surface is attached and the text track
        // is selected.
        player.a(true);

    }


    /**
     * Can throw com.a.a.a.d.j while building the session manager, and that exception passes out of
     * setupExoPlayer.
     */
    private com.a.a.a.d.i<com.a.a.a.d.e> createDrmSessionManager(final com.a.a.a.c.a.d mpd, final Handler eventHandler) throws com.a.a.a.d.j {

        com.a.a.a.d.i<com.a.a.a.d.e> drmSessionManager = null;

        if (CencUtils.hasProtectedTrack(mpd)) {

            // License requests go to drmLicenseUrl with portalId, and their messages go to the
            // same handler that watches for player errors.
            MediaDrmCallback mediaDrmCallback = new MediaDrmCallback(drmLicenseUrl, portalId, eventHandler);

            // Capture keys loaded event
            com.a.a.a.d.i.a_2 drmSessionManagerCallback = new com.a.a.a.d.i.a_2() {

                @Override
                public void a() {
                    // Both callbacks only log, so a key-loading failure is not passed to
                    // errorListener from here.
                    Logger.info("CencPlayer", "Drm Keys Loaded");
                }

                @Override
                public void a(Exception e) {
                    Logger.error("CencPlayer", String.format("drmSessionManagerError %s", e.toString()));
                }
            };

            drmSessionManager = com.a.a.a.d.i.a(player.a(), mediaDrmCallback, null, eventHandler, drmSessionManagerCallback);
        }

        return drmSessionManager;
    }

    private com.a.a.a.q createVideoRenderer(
            com.a.a.a.c.a.d mpd,
            com.a.a.a.k loadControl,
            Handler eventHandler,
            com.a.a.a.d.i<com.a.a.a.d.e> drmSessionManager)
    {
        // Build the video renderer.
        com.a.a.a.g.j bandwidthMeter = new com.a.a.a.g.j(eventHandler, new com.a.a.a.g.d.a_2() {
            @Override
            public void a(int elapsedMs, long bytes, long bitrateEstimate) {
                String log = String.format(Locale.US, "onBandwidthSample - elapsedMs: %d bytes: %d bitrate: %d", elapsedMs, bytes, bitrateEstimate);
                Logger.verbose("CencPlayer", log);

            }
        });

        // Only the video data source receives bandwidthMeter; the audio one is built without it.
        com.a.a.a.g.k dataSource = new com.a.a.a.g.k(userAgent, null, bandwidthMeter);
        com.a.a.a.c.e trackSelector = com.a.a.a.c.e.a(context, false, false);
        com.a.a.a.b.j.a_2 formatEvaluator = new com.a.a.a.b.j.a_2(bandwidthMeter, 800000, 10 * 1000, 25 * 1000, 25 * 1000, 0.75f);
        com.a.a.a.c.a_2 chunkSource = new com.a.a.a.c.a_2(mpd, trackSelector, dataSource, formatEvaluator);

        // 200 * 65536 = 13,107,200, against 60 * 65536 = 3,932,160 for audio.
        int minBufferSize = 200 * 65536;
        com.a.a.a.b.f videoBuffer = new com.a.a.a.b.f(chunkSource, loadControl, minBufferSize, eventHandler, new ChunkSourceListener(), 0);

        com.a.a.a.q videoRenderer;
        // Joining time, join event count and VideoTrackEventListener are set only on the DRM path.
        // The plain constructor gets none of them, and the security level is logged only here.
        if (drmSessionManager != null) {

            long allowedVideoJoiningTimeMs = 5000;
            int maxJoinEventCount = 50;

            // Log security level if available
            int securityLevel = CencUtils.getSecurityLevel(drmSessionManager);
            // The level comes from CencUtils.getSecurityLevel and is only logged; nothing below
            // depends on it.
            Logger.info("CencPlayer", String.format(Locale.US, "Detected Widevine level %d", securityLevel));

            videoRenderer = new com.a.a.a.q(context, videoBuffer, n.a, 1, allowedVideoJoiningTimeMs , drmSessionManager, true, eventHandler, new VideoTrackEventListener(), maxJoinEventCount);

        } else {
            videoRenderer = new com.a.a.a.q(context, videoBuffer, n.a, 1);
        }

        return videoRenderer;
    }

    private m createAudioRenderer(
            com.a.a.a.c.a.d mpd,
            com.a.a.a.k loadControl,
            Handler eventHandler,
            com.a.a.a.d.i<com.a.a.a.d.e> drmSessionManager)
    {
        // Build the audio renderer.

        com.a.a.a.g.k dataSource = new com.a.a.a.g.k(userAgent, null);
        com.a.a.a.c.e trackSelector = com.a.a.a.c.e.a();
        com.a.a.a.b.j.c formatEvaluator = new com.a.a.a.b.j.c();
        com.a.a.a.c.a_2 chunkSource = new com.a.a.a.c.a_2(mpd, trackSelector, dataSource, formatEvaluator);

        int minBufferSize = 60 * 65536;
        com.a.a.a.b.f audioBuffer = new com.a.a.a.b.f(chunkSource, loadControl, minBufferSize, eventHandler, new ChunkSourceListener(), 1);

        m audioRenderer;
        // AudioTrackEventListener is attached only with a session manager, so plain streams log no
        // audio track events.
        if (drmSessionManager != null) {

            AudioTrackEventListener audioTrackEventListener = new AudioTrackEventListener();
            audioRenderer = new m(audioBuffer, n.a, drmSessionManager, true, eventHandler, audioTrackEventListener);

        } else {
            audioRenderer = new m(audioBuffer, n.a);
        }

        return audioRenderer;
    }


}

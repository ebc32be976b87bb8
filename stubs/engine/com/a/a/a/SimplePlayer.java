/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.a.a.a.c.a.a_2;
import com.a.a.a.c.a.d;
import com.a.a.a.c.a.h;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A plain player: it decodes nothing. Preparing reads the tracks and the duration from the
 * renderers' manifest and opens the DRM sessions of protected renderers on the playback thread;
 * then the position runs with the clock while playing, up to the end. States: 1 idle,
 * 2 preparing, 4 ready, 5 ended. Events reach the listeners on the thread that made the player.
 */
final class SimplePlayer implements h_2 {

    private static final int STATE_IDLE = 1;
    /**
     * States go from 2 straight to 4: this stub never reports 3, the buffering state the real
     * engine passes through while loading.
     */
    private static final int STATE_PREPARING = 2;
    private static final int STATE_READY = 4;
    private static final int STATE_ENDED = 5;

    private final Handler appHandler;
    private final HandlerThread playbackThread = new HandlerThread("SimplePlayer:Playback");
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<c> listeners = new CopyOnWriteArraySet<c>();
    private final List<List<r>> tracks = new ArrayList<List<r>>();
    private final int[] selectedTracks = new int[3];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = -1;
    private long positionMs;
    private long positionRealtimeMs;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    SimplePlayer(int rendererCount) {
        Looper looper = Looper.myLooper();
        appHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        for (int type = 0; type < selectedTracks.length; type++) {
            tracks.add(new ArrayList<r>());
        }
    }

    @Override
    public void a(c listener) {
        listeners.add(listener);
    }

    @Override
    public void b(c listener) {
        listeners.remove(listener);
    }

    @Override
    public void a(final z[] renderers) {
        for (z renderer : renderers) {
            d manifest = renderer.source.chunkSource().manifest();
            durationMs = manifest.durationMs;
            int type = renderer.trackType();
            if (manifest.b() > 0 && type < tracks.size()) {
                for (a_2 set : manifest.a(0).c) {
                    if (set.b == type) {
                        for (h representation : set.c) {
                            tracks.get(type).add(new r(representation.c.d, representation.c.e, representation.c.j));
                        }
                    }
                }
            }
        }
        setState(STATE_PREPARING);
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                openDrmSessions(renderers);
            }
        });
    }

    private void openDrmSessions(z[] renderers) {
        Map<Object, Boolean> opened = new IdentityHashMap<Object, Boolean>();
        try {
            for (z renderer : renderers) {
                if (renderer.drmSessionManager != null && opened.put(renderer.drmSessionManager, true) == null) {
                    renderer.drmSessionManager.open(initData(renderer));
                }
            }
            appHandler.post(new Runnable() {
                @Override
                public void run() {
                    setState(STATE_READY);
                }
            });
        } catch (Exception ex) {
            final g_2 error = new g_2(ex);
            appHandler.post(new Runnable() {
                @Override
                public void run() {
                    state = STATE_IDLE;
                    for (c listener : listeners) {
                        listener.a(error);
                    }
                }
            });
        }
    }

    private static byte[] initData(z renderer) {
        d manifest = renderer.source.chunkSource().manifest();
        for (int period = 0; period < manifest.b(); period++) {
            for (a_2 set : manifest.a(period).c) {
                if (set.b == renderer.trackType() && set.a()) {
                    return set.initData;
                }
            }
        }
        return new byte[0];
    }

    private void setState(int newState) {
        state = newState;
        positionRealtimeMs = SystemClock.elapsedRealtime();
        scheduleEnd();
        for (c listener : listeners) {
            listener.a(playWhenReady, state);
        }
    }

    private void scheduleEnd() {
        appHandler.removeCallbacks(endOfMedia);
        if (state == STATE_READY && playWhenReady && durationMs > 0) {
            appHandler.postDelayed(endOfMedia, Math.max(0, durationMs - e()));
        }
    }

    @Override
    public void a(final z target, final int messageType, final Object message) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                target.handleMessage(messageType, message);
            }
        });
    }

    @Override
    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = e();
            positionRealtimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            for (c listener : listeners) {
                listener.a(playWhenReady, state);
                listener.a();
            }
        }
    }

    @Override
    public boolean b() {
        return playWhenReady;
    }

    @Override
    public void a(long positionMs) {
        this.positionMs = positionMs;
        positionRealtimeMs = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    @Override
    public Looper a() {
        return playbackThread.getLooper();
    }

    @Override
    public int a(int trackType) {
        return tracks.get(trackType).size();
    }

    @Override
    public r a(int trackType, int index) {
        return tracks.get(trackType).get(index);
    }

    @Override
    public int b(int trackType) {
        return selectedTracks[trackType];
    }

    @Override
    public void b(int trackType, int index) {
        selectedTracks[trackType] = index;
    }

    @Override
    public void c() {
        appHandler.removeCallbacks(endOfMedia);
        playbackThread.quit();
        state = STATE_IDLE;
    }

    @Override
    public long d() {
        return durationMs;
    }

    @Override
    public long e() {
        if (state != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionRealtimeMs;
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public long f() {
        return e();
    }

    @Override
    public int g() {
        return durationMs > 0 ? (int) (f() * 100 / durationMs) : 0;
    }
}

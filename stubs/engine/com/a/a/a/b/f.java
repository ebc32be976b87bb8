/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.b;

import android.os.Handler;

import com.a.a.a.c.a_2;
import com.a.a.a.k;

import java.io.IOException;

/** A sample source fed by a chunk source. */
public class f {

    /** Load events of the source. */
    public interface a_2 {
        void a(int sourceId, long bytesLoaded);

        void a(int sourceId, long length, int type, int trigger, i format, long mediaStartTimeMs, long mediaEndTimeMs);

        void a(int sourceId, long bytesLoaded, int type, int trigger, i format, long mediaStartTimeMs,
               long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void a(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void a(int sourceId, i format, int trigger, long mediaTimeMs);

        void a(int sourceId, IOException e);
    }

    private final com.a.a.a.c.a_2 chunkSource;

    /**
     * Only the chunk source is kept. ExoPlayer's source loads chunks and reports events.
     */
    public f(com.a.a.a.c.a_2 chunkSource, k loadControl, int bufferSizeContribution, Handler eventHandler,
             a_2 eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
    }

    public com.a.a.a.c.a_2 chunkSource() {
        return chunkSource;
    }
}

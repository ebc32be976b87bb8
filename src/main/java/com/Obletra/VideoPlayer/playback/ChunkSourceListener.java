/*
 * Writes every load callback it receives to the log and keeps no state beyond a constant tag.
 * TextTrackUtils passes an instance into the sample source it builds. The six a overloads differ
 * only in their parameter lists. Each log line names its event: load canceled, started or
 * completed, upstream discard, downstream format change, or load error. Callbacks that carry a
 * format also log that format's fields through describeFormat.
 */
package com.Obletra.VideoPlayer.playback;

import com.Obletra.VideoPlayer.Logger;

import java.io.IOException;
import java.util.Locale;

/**
 * Listener to report events for our {@link com.a.a.a.c.a_2}.
 */
public class ChunkSourceListener implements com.a.a.a.b.f.a_2 {

    private final String tag = "ChunkSourceListener";
    // Public methods.

    @Override
    public void a(int sourceId, long bytesLoaded) {
        // Cancels, discards, format changes and errors log at debug, while starts and completions
        // log at verbose. Filtering out verbose therefore hides routine loads and keeps these.
        Logger.debug(tag, String.format(Locale.US, "onLoadCanceled - sourceId: %d bytesLoaded: %d", sourceId, bytesLoaded));
    }

    @Override
    public void a(int sourceId, long length, int type, int trigger, com.a.a.a.b.i format,
                  long mediaStartTimeMs, long mediaEndTimeMs) {
        Logger.verbose(tag, String.format(Locale.US, "onLoadStarted - sourceId: %d length: %d " +
                        "type: %d trigger: %d mediaStartTimeMs: %d mediaEndTimeMs: %d",
                        sourceId, length, type, trigger, mediaStartTimeMs, mediaEndTimeMs));
        Logger.verbose(tag, describeFormat("onLoadStarted", format));
    }

    @Override
    public void a(int sourceId, long bytesLoaded, int type, int trigger, com.a.a.a.b.i format,
                     long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        Logger.verbose(tag, String.format(Locale.US, "onLoadCompleted - sourceId: %d bytesLoaded: %d " +
                        "type: %d trigger: %d mediaStartTimeMs: %d mediaEndTimeMs: %d " +
                        "elapsedRealtimeMs: %d loadDurationMs: %d",
                        sourceId, bytesLoaded, type, trigger, mediaStartTimeMs, mediaEndTimeMs,
                        elapsedRealtimeMs, loadDurationMs));
        Logger.verbose(tag, describeFormat("onLoadCompleted", format));
    }

    @Override
    public void a(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
        Logger.debug(tag, String.format(Locale.US, "onUpstreamDiscarded - sourceId: %d " +
                        "mediaStartTimeMs: %d mediaEndTimeMs: %d",
                sourceId, mediaStartTimeMs, mediaEndTimeMs));
    }

    @Override
    public void a(int sourceId, com.a.a.a.b.i format,
                                                 int trigger, long mediaTimeMs) {
        Logger.debug(tag, String.format(Locale.US, "onDownstreamFormatChanged - sourceId: %d " +
                        "trigger: %d mediaTimeMs: %d",
                sourceId, trigger, mediaTimeMs));
        Logger.debug(tag, describeFormat("onDownstreamFormatChanged", format));
    }

    @Override
    public void a(int sourceId, IOException e) {
        // The IOException goes to the logger as its own argument rather than being formatted into
        // the message.
        Logger.debug(tag, String.format(Locale.US, "onLoadError - sourceId: %d", sourceId), e);
    }

    // Private methods.

    private String describeFormat(String eventName, com.a.a.a.b.i format) {
        // Fields b, j, c, d, e and f fill the labels mimeType, language, bitrate, width, height
        // and frameRate in that order. c, d and e go to %d and must be integer types, while f goes
        // through %s. A null format throws NullPointerException.
        return String.format(Locale.US, "%s:format - mimeType: %s language: %s bitrate: %d width: %d height: %d frameRate: %s",
                eventName,
                format.b,
                format.j,
                format.c,
                format.d,
                format.e,
                format.f);
    }

}

/*
 * Loads a manifest with no state of its own. It builds a user agent, a parser, a data source and a
 * fetcher for urlToLoad, then calls the fetcher's a with the given looper and callback. Nothing is
 * returned to the caller.
 */
package com.Obletra.VideoPlayer.playback;

import android.content.Context;
import android.os.Looper;

public class ManifestLoader {
    public static void loadManifest(String urlToLoad, com.a.a.a.h.g.b_2<com.a.a.a.c.a.d> callback, Context context, Looper handlerLooper) {
        // The user agent has the form "ObletraMediaPlayer/<version> (Linux;Android ...)".
        String userAgent = CencUtils.getUserAgent(context, "ObletraMediaPlayer");
        com.a.a.a.c.a.e parser = new com.a.a.a.c.a.e();
        com.a.a.a.g.l dataSource = new com.a.a.a.g.l(context, userAgent);
        com.a.a.a.h.g<com.a.a.a.c.a.d> manifestFetcher = new com.a.a.a.h.g<>(urlToLoad, dataSource, parser);
        manifestFetcher.a(handlerLooper, callback);
    }
}

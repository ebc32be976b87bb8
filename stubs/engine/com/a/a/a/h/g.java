/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.h;

import android.os.Handler;
import android.os.Looper;

import com.a.a.a.g.l;

import java.io.IOException;
import java.io.InputStream;

/** Fetches and parses a manifest off the calling thread. */
public class g<T> {

    /** Parses a fetched manifest. */
    public interface a<T> {
        T a(String url, InputStream in) throws IOException;
    }

    /** Receives the manifest, or the error that stopped it. */
    public interface b_2<T> {
        void a(T manifest);

        void a(IOException error);
    }

    private final String url;
    private final l dataSource;
    private final a<T> parser;

    public g(String url, l dataSource, a<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /** Loads the manifest once; the callback runs on the looper's thread. */
    public void a(Looper callbackLooper, final b_2<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = dataSource.open(url);
                    final T manifest;
                    try {
                        manifest = parser.a(url, in);
                    } finally {
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(manifest);
                        }
                    });
                } catch (final IOException | RuntimeException ex) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(ex instanceof IOException ? (IOException) ex : new IOException(ex));
                        }
                    });
                }
            }
        }, "ManifestFetcher").start();
    }
}

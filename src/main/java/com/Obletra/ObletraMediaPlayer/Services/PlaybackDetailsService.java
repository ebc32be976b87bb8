package com.Obletra.ObletraMediaPlayer.Services;

import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import android.os.AsyncTask;

import com.Obletra.ObletraMediaPlayer.Models.ContentPlaybackDetails;
import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.PlayerClient;
import com.Obletra.VideoPlayer.events.ServiceCallback;
import com.a.b.d_2;
import com.a.b.g;

import java.io.IOException;
import java.util.Locale;

/**
 * Class responsible for getting details about content playback
 */
public class PlaybackDetailsService extends AsyncTask<String, Integer, ContentPlaybackDetails> {

    private static final String TAG = "PlaybackDetailsService";

    private static final t JSON = t.a("application/json; charset=utf-8");

    private ServiceCallback<ContentPlaybackDetails> _playbackDetailsServiceEvent;

    private u _okHttpClient;

    private PlayerClient _obletraPlayerClient;

    public PlaybackDetailsService(ServiceCallback<ContentPlaybackDetails> callback, PlayerClient obletraPlayerClient) {
        // One client is created per task and reused for its single request.
        this._okHttpClient = new u();
        this._playbackDetailsServiceEvent = callback;
        this._obletraPlayerClient = obletraPlayerClient;
    }

    private String post(String url, String json) throws IOException {
        y body = y.a(JSON, json);
        x request = new x.a_2()
                .a(url)
                .a(body)
                .a();

        Logger.debug(TAG, String.format(Locale.US, "Sending request to url %s", url));
        z response = _okHttpClient.a(request).a();
        // Elapsed time is worked out as the response timestamp minus the request timestamp; for
        // example, 1500 minus 1200 gives 300 ms.
        Logger.debug(TAG, "Request took "
                + (response.j() - response.i())
                + "ms to complete."
        );

        // A status outside the success range is only logged, and its body is still returned and
        // parsed.
        if (!response.c()) {
            Logger.warn(TAG, String.format(Locale.US, "Request to %s returned a status code of %d",
                    url,
                    response.b())
            );
        }

        return response.f().d();
    }

    @Override
    protected ContentPlaybackDetails doInBackground(String... params) {
        ContentPlaybackDetails details = null;
        try {
            // The first parameter must be the URL and the second the JSON body. If fewer are given
            // the call throws, and the task returns null.
            String responseBody = post(params[0], params[1]);
            details = new g()
                    .a(d_2.UPPER_CAMEL_CASE)
                    .a()
                    .a(responseBody, ContentPlaybackDetails.class);
        } catch (Exception e) {
            // Failures are logged only at verbose level, so by default the only visible sign is
            // the null result.
            Logger.verbose(TAG, "doInBackground: Exception occurred. Returning null.", e);
        }

        return details;
    }

    @Override
    protected void onPostExecute(ContentPlaybackDetails details) {
        if (details == null)
            Logger.debug(TAG, "ContentPlaybackDetails returned null.");
        else
            Logger.debug(TAG, details.toString());
        // Runs on the UI thread, and details may be null.
        _playbackDetailsServiceEvent.onServiceEvent(details);
    }
}

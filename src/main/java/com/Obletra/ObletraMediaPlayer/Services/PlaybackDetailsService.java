/*
 * Posts a JSON request to a given URL off the main thread and turns the reply into
 * ContentPlaybackDetails for a callback. execute takes the URL and the JSON body as its two
 * parameters. doInBackground sends them through post, using the one OkHttpClient held by the
 * instance, and parses the reply with upper camel case keys. onPostExecute logs the outcome and
 * passes the details, or null on failure, to the callback.
 */
package com.Obletra.ObletraMediaPlayer.Services;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.AsyncTask;

import com.Obletra.ObletraMediaPlayer.Models.ContentPlaybackDetails;
import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.PlayerClient;
import com.Obletra.VideoPlayer.service.ServiceCallback;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Locale;

/**
 * Class responsible for getting details about content playback
 */
public class PlaybackDetailsService extends AsyncTask<String, Integer, ContentPlaybackDetails> {

    private static final String TAG = "PlaybackDetailsService";

    /**
     * Content type sent with every POST body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ServiceCallback<ContentPlaybackDetails> _playbackDetailsServiceEvent;

    private OkHttpClient _okHttpClient;

    private PlayerClient _obletraPlayerClient;

    public PlaybackDetailsService(ServiceCallback<ContentPlaybackDetails> callback, PlayerClient obletraPlayerClient) {
        this._okHttpClient = new OkHttpClient();
        this._playbackDetailsServiceEvent = callback;
        this._obletraPlayerClient = obletraPlayerClient;
    }

    /**
     * Blocks until the reply arrives. The logged time is the gap between the send and receive
     * timestamps that OkHttp records on the response. A non-2xx status only logs a warning; the
     * body is still returned and parsed by the caller.
     */
    private String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Logger.debug(TAG, String.format(Locale.US, "Sending request to url %s", url));
        Response response = _okHttpClient.newCall(request).execute();
        Logger.debug(TAG, "Request took "
                + (response.receivedResponseAtMillis() - response.sentRequestAtMillis())
                + "ms to complete."
        );

        if (!response.isSuccessful()) {
            Logger.warn(TAG, String.format(Locale.US, "Request to %s returned a status code of %d",
                    url,
                    response.code())
            );
        }

        return response.body().string();
    }

    @Override
    protected ContentPlaybackDetails doInBackground(String... params) {
        ContentPlaybackDetails details = null;
        try {
            String responseBody = post(params[0], params[1]);
            details = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create()
                    .fromJson(responseBody, ContentPlaybackDetails.class);
        } catch (Exception e) {
            Logger.verbose(TAG, "doInBackground: Exception occurred. Returning null.", e);
        }

        return details;
    }

    @Override
    protected void onPostExecute(ContentPlaybackDetails details) {
        // Logs either the null outcome or the details as JSON, then hands them to the callback on
        // the main thread.
        if (details == null)
            Logger.debug(TAG, "ContentPlaybackDetails returned null.");
        else
            Logger.debug(TAG, details.toString());
        _playbackDetailsServiceEvent.onServiceEvent(details);
    }
}

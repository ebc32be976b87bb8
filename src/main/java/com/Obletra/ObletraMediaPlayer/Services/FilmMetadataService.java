/*
 * Fetches Chromecast metadata for one content id off the main thread and delivers it to a
 * callback. execute is given the content id. doInBackground builds the request URL from the base
 * URL, runs a blocking GET with OkHttp and parses the JSON into ChromecastMetadata. onPostExecute
 * then passes the result, or null on any failure, to the callback on the main thread.
 */
package com.Obletra.ObletraMediaPlayer.Services;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.AsyncTask;

import com.Obletra.ObletraMediaPlayer.Models.ChromecastMetadata;
import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.service.ServiceCallback;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;

public class FilmMetadataService extends AsyncTask<Integer, Void, ChromecastMetadata> {

    private static final String TAG = "FilmMetadataService";

    private String _baseUrl;

    private ServiceCallback<ChromecastMetadata> _chromecastMetadataServiceEvent;

    public FilmMetadataService(String baseUrl, ServiceCallback<ChromecastMetadata> callback) {
        this._baseUrl = baseUrl;
        this._chromecastMetadataServiceEvent = callback;
    }

    /**
     * With base B and content id 42, the result is
     * B/services/s3services/video/chromecastmetadata/?contentId=42. A null base logs an error and
     * returns null.
     */
    private String buildRequestUrl(int contentId) {
        String requestUrl = null;
        if (this._baseUrl != null) {
            Logger.debug(TAG, "Building request url...");
            requestUrl = this._baseUrl.concat("/services/s3services/video/chromecastmetadata/?contentId="
                    + contentId
            );

            Logger.debug(TAG, "Request url: " + requestUrl);
        } else {
            Logger.error(TAG, "baseUrl is null");
        }
        return requestUrl;
    }

    @Override
    protected ChromecastMetadata doInBackground(Integer... contentIds) {
        ChromecastMetadata result = null;

        try {
            result = getMetadata(contentIds[0]);
            Logger.debug(TAG, "doInBackground called returning metadata:" + result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Blocks until the reply arrives, so calling it directly belongs off the main thread.
     * UPPER_CAMEL_CASE maps JSON keys such as AppId and ContentAssetUrl onto the fields appId and
     * contentAssetUrl.
     */
    public ChromecastMetadata getMetadata(int contentId) throws IOException {
        String requestUrl = buildRequestUrl(contentId);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();
        Response response = client.newCall(request).execute();
        String responseBody = response.body().string();

        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create()
                .fromJson(responseBody, ChromecastMetadata.class);
    }

    @Override
    protected void onPostExecute(ChromecastMetadata result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground, so the callback has to handle a null
        // result.
        _chromecastMetadataServiceEvent.onServiceEvent(result);
    }
}

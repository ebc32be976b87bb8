/*
 * Checks whether a URL answers by sending an HTTP HEAD request on an AsyncTask background thread.
 * It passes true or false to the callback on the main thread once done.
 */
package com.Obletra.VideoPlayer.service;

import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.UrlHelper;
import com.Obletra.VideoPlayer.VideoPlayerControls;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks off the main thread that a url answers, and hands the result to the callback on it.
 */
public class UriValidator {

    public void validate(String url, VideoPlayerControls.ErrorListener errorListener, final ServiceCallback<Boolean> callback) {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Runs off the main thread, where blocking network calls are allowed.
                return answers(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean answers) {
                callback.onServiceEvent(answers);
            }
        }.execute(url);
    }

    private static boolean answers(String url) {
        URL urlToRequest = UrlHelper.toUrl(url);
        if (urlToRequest == null) {
            return false;
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            // HEAD asks only for the status line and headers, so no media body is downloaded.
            urlConnection.setRequestMethod("HEAD");
            int respCode = urlConnection.getResponseCode();
            Logger.debug("UriValidator", "validate(" + url + ") response code: " + respCode);
            // Any code below 400 counts as answering: 200 or 302 gives true, while 404 or 500
            // gives false.
            return respCode < HttpURLConnection.HTTP_BAD_REQUEST;
        } catch (IOException e) {
            Logger.warn("UriValidator", "validate(" + url + ") failed: " + e.getMessage());
            return false;
        } finally {
            // Closes the connection whether the request succeeded or threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}

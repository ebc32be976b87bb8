/*
 * Sends play-progress and tracking data as JSON POST requests. Each public method builds a
 * JSONObject from its input and picks the configured URL, or else the caller's server URL. It then
 * hands both strings to a new PostTask, which sends them on an AsyncTask background thread. A
 * failed post clears the shared postEnabled flag, after which postPlayInfo returns without
 * sending; postTrackingEvent never checks that flag.
 */
package com.Obletra.VideoPlayer.service;

import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.PlayerSettings;
import com.Obletra.VideoPlayer.UrlHelper;
import com.Obletra.VideoPlayer.model.PlayInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoPoster {

    private String postUrl;
    private String trackingUrl;
    /**
     * Cleared by the background task and read by postPlayInfo; nothing here sets it back to true.
     * A failed post of either kind turns off play-info posting for the life of this instance.
     */
    private boolean postEnabled = true;

    /**
     * Either URL may be null; each method then posts to the s3ServerUrl it is given.
     */
    public PlayInfoPoster(String postUrl, String trackingUrl) {
        this.postUrl = postUrl;
        this.trackingUrl = trackingUrl;
    }

    public void postPlayInfo(String s3ServerUrl, PlayInfo playInfo) {
        //skip if posting failed at some point previously.
        if (!postEnabled) {
            Logger.debug("PlayInfoPostService", "MobilePlayInfoService" + " - postMobilePlayInfo called with s3serverUrl: " + s3ServerUrl + " ignored.");
            return;
        }

        Logger.debug("PlayInfoPostService", "MobilePlayInfoService" + " - postMobilePlayInfo called with s3serverUrl: " + s3ServerUrl);

        // A new task per call, since an AsyncTask instance can be executed only once.
        PostTask task = new PostTask();
        //construct json object for upload
        JSONObject jsonUpload = new JSONObject();
        try {
            jsonUpload.put("ContentUrl", playInfo.getContentUrl());
            jsonUpload.put("DeviceId", playInfo.getDeviceId());
            // These keys are PascalCase, the same names PlayInfoService reads back;
            // postTrackingEvent uses camelCase keys.
            jsonUpload.put("PlaybackPosition", playInfo.getPlaybackPosition());
            jsonUpload.put("ContentId", playInfo.getContentId());
        } catch (JSONException e) {
            Logger.error("PlayInfoPostService", "Error in postMobilePlayInfo - could not create json object ");
            e.printStackTrace();
            return;
        }
        //construct service url from the s3 server, or from our specified url
        String finalUrl = postUrl != null ? postUrl : s3ServerUrl;
        // Params are positional: index 0 is the target URL and index 1 the JSON body, as
        // postInBackground reads them.
        task.execute(finalUrl, jsonUpload.toString());
    }

    public void postTrackingEvent(String s3ServerUrl, PlayerSettings playerSettings) {
        Logger.info("PlayInfoPostService", "MobilePlayInfoService" + " - postTrackingEvent called with s3serverUrl: " + s3ServerUrl);
        // No postEnabled check here, so tracking events are still sent after an earlier post has
        // failed.
        String finalUrl = trackingUrl != null ? trackingUrl : s3ServerUrl;

        PostTask task = new PostTask();

        //construct json object for upload
        JSONObject jsonUpload = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing null, so a null
            // setting is left out of the body.
            jsonUpload.put("action", playerSettings.getAction());
            jsonUpload.put("category", playerSettings.getCategory());
            jsonUpload.put("customValue1", playerSettings.getCustomValue1());
            jsonUpload.put("label", playerSettings.getLabel());
            jsonUpload.put("sessionId", playerSettings.getSessionId());
            jsonUpload.put("uri", playerSettings.getUri());
            jsonUpload.put("userAgent", playerSettings.getUserAgent());
            jsonUpload.put("value", playerSettings.getValue());
            jsonUpload.put("portalId", playerSettings.getPortalId());
        } catch (JSONException e) {
            Logger.error("PlayInfoPostService", "Error in postTrackingEvent - could not create json object ");
            e.printStackTrace();
            return;
        }
        task.execute(finalUrl, jsonUpload.toString());
    }

    /**
     * Yields no result; outcomes show up only in Logger output and the postEnabled flag.
     */
    private class PostTask extends AsyncTask<String, Integer, Void> {
        protected Void postInBackground(String... params) {
            try {

                String urlString = params[0];
                String postData = params[1];
                Logger.info("PlayInfoPostService", "MobilePlayInfoPostService" + " - doInBackground called: " + urlString + " data: " + postData);
                URL urlToRequest = UrlHelper.toUrl(urlString);

                // The thrown Exception goes to the outer catch, so a URL that cannot be built is
                // only logged and, unlike a missing connection, leaves postEnabled unchanged.
                if (urlToRequest == null) {
                    Logger.error("PlayInfoPostService", "MobilePlayInfoPostService" + " - doInBackground could not construct URL");
                    throw new Exception("Unable to post MobilePlayInfo!");
                }

                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                    urlConnection.setRequestMethod("POST");
                    // setDoOutput(true) must come before getOutputStream; the body is written and
                    // closed before the response code is read.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                    // The JSON is sent as UTF-8.
                    output.write(postData.getBytes("UTF-8"));
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    // Swallowed so the check below still runs. If openConnection failed,
                    // urlConnection is null and the else branch clears postEnabled; a failed write
                    // leaves it non-null.
                    Logger.error("PlayInfoPostService", "openConnection exception: " + e.getMessage());

                }
                try {
                    if (urlConnection != null) {
                        // Any status other than 200, including other 2xx codes, turns off later
                        // play-info posts.
                        int postResponseCode = urlConnection.getResponseCode();

                        if (postResponseCode != HttpURLConnection.HTTP_OK) {
                            //set post enabled to false so that further attempts from this poster are not made.
                            postEnabled = false;
                            Logger.error("PlayInfoPostService", "MobilePlayInfoPostService" + " - doInBackground did not receive 200 response, respCode: " + postResponseCode);
                        }
                    }
                    else {
                        //set post enabled to false so that further attempts from this poster are not made.
                        postEnabled = false;
                        Logger.error("PlayInfoPostService", "MobilePlayInfoPostService" + " - doInBackground unable to create urlConnection" + " " + "returning false;");
                    }
                }
                catch (IOException e) {
                    // An IOException here leaves postEnabled as it was, so a later postPlayInfo
                    // still tries again.
                    Logger.error("PlayInfoPostService", "MobilePlayInfoPostService" + " - doInBackground getInputStream exception: " + e.getMessage());
                }
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            catch (Exception e) {
                Logger.error("PlayInfoPostService", "MobilePlayInfoPostService" + " - doInBackground caught exception: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Fewer than two params makes the index access throw inside postInBackground's try,
            // where it is logged.
            return postInBackground(params);
        }
    }
}

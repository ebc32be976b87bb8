/*
 * Looks up the stored play position for one content item with an HTTP GET. getPlayInfo stores the
 * device, URL and id in fields, builds the query URL and starts an AsyncTask. In the background,
 * fetchPlayInfo turns a 404 into a position-0 PlayInfo built from those fields and a 200 into a
 * parsed JSON body. onPostExecute passes a non-null result to the callback and reports any failure
 * through errorHandler.
 */
package com.Obletra.VideoPlayer.service;

import android.net.Uri;
import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.UrlHelper;
import com.Obletra.VideoPlayer.VideoPlayerControls;
import com.Obletra.VideoPlayer.model.PlayInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the stored PlayInfo (playback position) for a content item.
 */
public class PlayInfoService {

    /**
     * May be null; the first getPlayInfo call then builds it from its s3ServerUrl, and later calls
     * keep that value.
     */
    private String serverUrl;
    private final String playInfoPath = "/services/s3services/mobile/playinfo";
    private VideoPlayerControls.ErrorListener errorHandler;
    /**
     * These three fields are written by getPlayInfo before the task starts and are read by
     * fetchPlayInfo only for the 404 fallback.
     */
    private String contentUrl;
    private String deviceId;
    private int contentId;

    public PlayInfoService(String serviceUrl, VideoPlayerControls.ErrorListener errorHandler) {
        this.serverUrl = serviceUrl;
        this.errorHandler = errorHandler;
    }

    /**
     * Returns a PlayInfo or throws. A null URL, a missing connection, any status other than 200 or
     * 404, and an IOException all become a generic Exception that doInBackground catches.
     */
    private PlayInfo fetchPlayInfo(String serviceUrl) throws Exception {
        Logger.info("MobilePlayInfoService", "MobilePlayInfoService" + " - getMobilePlayInfoInBackground called");
        URL urlToRequest = UrlHelper.toUrl(serviceUrl);
        HttpURLConnection urlConnection = null;

        //make sure everything is valid
        if (urlToRequest == null) {
            Logger.error("MobilePlayInfoService", "MobilePlayInfoService" + " - getMobilePlayInfoInBackground could not construct URL");
            throw new Exception("Unable to get MobilePlayInfo!");
        }

        //open the connection
        try {
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
        } catch (IOException e) {
            // Not rethrown; the null connection is turned into an exception by the check below.
            Logger.error("MobilePlayInfoService", "openConnection exception: " + e.getMessage());
        }

        try {
            if(urlConnection != null) {
                int respCode = urlConnection.getResponseCode();
                // A 404 means no stored entry rather than an error, so, for example, a first play
                // of a title resumes from position 0.
                if (respCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // no play info, return playback position of 0
                    PlayInfo playInfo = new PlayInfo();
                    playInfo.setDeviceId(deviceId);
                    playInfo.setPlaybackPosition(0);
                    playInfo.setContentUrl(contentUrl);
                    playInfo.setContentId(contentId);
                    return playInfo;
                } else if(respCode == HttpURLConnection.HTTP_OK) {
                    InputStream playInfoStream = new BufferedInputStream(urlConnection.getInputStream());
                    String playInfoJson = UrlHelper.streamToString(playInfoStream, 10000);
                    Logger.verbose("MobilePlayInfoService", "getMobilePlayInfoInBackground received response: " + playInfoJson);
                    // A body that is not a JSON object throws JSONException, which is not an
                    // IOException, so it passes through this method to doInBackground's catch.
                    JSONObject mobilePlayInfoJson = new JSONObject(playInfoJson);
                    return parsePlayInfo(mobilePlayInfoJson);
                } else {
                    Logger.error("MobilePlayInfoService", "MobilePlayInfoService" + " - getMobilePlayInfoInBackground did not receive 200 response, respCode: " + respCode);
                    throw new Exception("Unable to get MobilePlayInfo!");
                }
            } else {
                Logger.error("MobilePlayInfoService", "MobilePlayInfoService" + " - unable to create urlConnection returning false;");
                throw new Exception("Unable to get get MobilePlayInfo!");
            }
        } catch (IOException e) {
            Logger.error("MobilePlayInfoService", "MobilePlayInfoService" + " - getMobilePlayInfoInBackground getInputStream exception: " + e.getMessage());
            throw new Exception("Unable to get get MobilePlayInfo!");
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Fields are set in order, and a missing or mistyped key stops the sequence without failing.
     * With no PlaybackPosition key, ContentUrl and DeviceId are kept while the position and
     * ContentId stay 0. The partial object is still returned, so the callback treats it as a
     * success.
     */
    private PlayInfo parsePlayInfo(JSONObject mobilePlayInfoJson) {
        Logger.info("MobilePlayInfoService", "parseMobilePlayInfo called");
        PlayInfo mobilePlayInfo = new PlayInfo();
        try {
            mobilePlayInfo.setContentUrl(mobilePlayInfoJson.getString("ContentUrl"));
            mobilePlayInfo.setDeviceId(mobilePlayInfoJson.getString("DeviceId"));
            mobilePlayInfo.setPlaybackPosition(mobilePlayInfoJson.getInt("PlaybackPosition"));
            mobilePlayInfo.setContentId(mobilePlayInfoJson.getInt("ContentId"));

        } catch (JSONException e) {
            Logger.error("MobilePlayInfoService", "Error parsing JSON in parseMobilePlayInfo");
        }

        return mobilePlayInfo;
    }

    /**
     * Returns at once; the callback or errorHandler runs later from onPostExecute, on the main
     * thread.
     */
    public void getPlayInfo(final String s3ServerUrl, String deviceId, String contentUrl, int contentId, final ServiceCallback<PlayInfo> callback) {

        this.deviceId = deviceId;
        this.contentUrl = contentUrl;
        this.contentId = contentId;

        Logger.info("MobilePlayInfoService", "MobilePlayInfoService" + " - getMobilePlayInfo called with s3serverUrl: " + s3ServerUrl);
        AsyncTask<String, Integer, PlayInfo> resumeTask = new AsyncTask<String, Integer, PlayInfo>() {

            @Override
            protected PlayInfo doInBackground(String... params) {
                try {
                    String serviceUrl = params[0];
                    return fetchPlayInfo(serviceUrl);
                } catch (Exception e) {
                    Logger.error("MobilePlayInfoService", "MobilePlayInfoService" + " - WebGetRequestTask caught exception: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(PlayInfo mobilePlayInfo) {
                super.onPostExecute(mobilePlayInfo);
                // fetchPlayInfo never returns null, so null here means doInBackground caught an
                // exception.
                if (mobilePlayInfo != null) {
                    callback.onServiceEvent(mobilePlayInfo);
                } else {
                    errorHandler.onErrorMessage("Application Error: Error Code 517.", false, true);
                }
            }
        };

        if(serverUrl == null) {
            // Example: s3ServerUrl S becomes S/services/s3services/mobile/playinfo.
            serverUrl = s3ServerUrl + playInfoPath;
        }
        // The query values are URL-encoded, so a contentUrl containing & or ? stays one value.
        String urlString = serverUrl + "?DeviceId=" + Uri.encode(deviceId) + "&ContentUrl=" + Uri.encode(contentUrl) + "&ContentId=" + contentId;
        // Example: deviceId d1, contentUrl a?b=1 and contentId 7 give
        // serverUrl?DeviceId=d1&ContentUrl=a%3Fb%3D1&ContentId=7.
        resumeTask.execute(urlString);
    }
}

/*
 * Downloads player settings as a JSON array of Key/Value objects and turns the recognised keys
 * into RequestParams. getSettings resolves the settings URL, then an AsyncTask runs fetchSettings
 * in the background. fetchSettings requires a 200 status and passes the body to parseSettings.
 * onPostExecute hands a non-null result to the callback; on failure it reports to errorHandler
 * instead and the callback is not called.
 */
package com.Obletra.VideoPlayer.service;

import android.os.AsyncTask;
import android.util.Base64;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.RequestParams;
import com.Obletra.VideoPlayer.UrlHelper;
import com.Obletra.VideoPlayer.VideoPlayerControls;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService {

    /**
     * Null means it is built from the first s3ServerUrl passed to getSettings; after that the
     * stored value is reused for every call.
     */
    private String serviceUrl;
    private final String settingsPath = "/services/s3services/mobile/settings";
    private VideoPlayerControls.ErrorListener errorHandler;

    public SettingsService(String serviceUrl, VideoPlayerControls.ErrorListener errorHandler) {
        this.serviceUrl = serviceUrl;
        this.errorHandler = errorHandler;
    }

    /**
     * The parameter hides the serviceUrl field; getSettings passes the field's value in through
     * execute.
     */
    private RequestParams fetchSettings(String serviceUrl) throws Exception {
        Logger.info("ObletraSettingsService", String.format("ObletraSettingsService - getObletraSettingsInBackground called with settingUrl %s", serviceUrl));
        URL urlToRequest = UrlHelper.toUrl(serviceUrl);
        HttpURLConnection urlConnection = null;
        if (urlToRequest == null) {
            Logger.error("ObletraSettingsService", "ObletraSettingsService - getObletraSettingsInBackground could not construct URL");
            throw new Exception("Unable to get Brightreel settings!");
        }
        //open the connection
        try {
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
        } catch (IOException e) {
            // Swallowed here; a null connection then takes the else branch below and throws.
            Logger.error("ObletraSettingsService", "openConnection exception: " + e.getMessage());
        }

        try {
            if(urlConnection != null) {
                int respCode = urlConnection.getResponseCode();
                // Only 200 is accepted. Any other status, 404 included, is a failure, whereas
                // PlayInfoService treats 404 as an empty result.
                if(respCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream settingsStream = new BufferedInputStream(urlConnection.getInputStream());
                    String settingJson = UrlHelper.streamToString(settingsStream, 10000);
                    Logger.verbose("ObletraSettingsService", "getObletraSettingsInBackground recevied response: " +  settingJson);
                    // A body that is not a JSON array throws JSONException, which the IOException
                    // catch does not handle. It reaches doInBackground's catch and ends in the
                    // errorHandler report.
                    JSONArray jsonSettingArray = new JSONArray(settingJson);
                    return parseSettings(jsonSettingArray);
                } else {
                    Logger.error("ObletraSettingsService", "ObletraSettingsService - GetObletraSettingsInBackgroud did not receive 200 response");
                    throw new Exception("Unable to get Brightreel settings!");
                }
            } else {
                Logger.error("ObletraSettingsService", "ObletraSettingsService - unable to create urlConnection returning false;");
                throw new Exception("Unable to authenticate");
            }
        } catch (IOException e) {
            Logger.error("ObletraSettingsService", "ObletraSettingsService - getObletraSettingsInBackground getInputStream exception: " + e.getMessage());
            Logger.error("ObletraSettingsService", "Unable to authenticate");
            throw new Exception("Unable to authenticate");
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Keys are matched without regard to case, and unknown keys are skipped. WVPortal and WVProxy
     * are stored under the names Portal and LicenseServerUrl. Example: [{Key: wvproxy, Value: u}]
     * yields one LicenseServerUrl param, u. An entry missing Key, or a matched entry missing
     * Value, throws JSONException, which is logged before the loop moves on, so the other entries
     * are kept.
     */
    private static RequestParams parseSettings(JSONArray jsonArray) {
        Logger.info("ObletraSettingsService", "ParseSettings called");
        RequestParams reqParams = new RequestParams();
        for (int i=0; i < jsonArray.length(); i++) {
            JSONObject jsonValue;
            try {
                // An element that is not an object throws ClassCastException, which escapes this
                // loop and makes the whole fetch a failure.
                jsonValue = (JSONObject) jsonArray.get(i);
                String key = jsonValue.get("Key").toString();
                if (key.equalsIgnoreCase("WVPortal"))
                    reqParams.putParam("Portal", jsonValue.get("Value").toString());
                else if (key.equalsIgnoreCase("WVProxy"))
                    reqParams.putParam("LicenseServerUrl", jsonValue.get("Value").toString());
                else if(key.equalsIgnoreCase("ObletraPortal")) {
                    // The ObletraPortal value is Base64 text, decoded as UTF-8. Invalid Base64
                    // throws IllegalArgumentException, which is not caught here.
                    byte[] obletraPortalBytes = Base64.decode(jsonValue.get("Value").toString(), Base64.DEFAULT);
                    try {
                        String obletraPortalId = new String(obletraPortalBytes, "UTF-8");
                        reqParams.putParam("ObletraPortal", obletraPortalId);
                    } catch (UnsupportedEncodingException e) {
                        Logger.error("ObletraSettingsService", "Error parsing ObletraPortalID in Settings.");
                    }
                } else if(key.equalsIgnoreCase("CencWidevineLicenseUrl")) {
                    reqParams.putParam("CencWidevineLicenseUrl", jsonValue.get("Value").toString());
                } else if (key.equalsIgnoreCase("CencMarlinLicenseUrl")) {
                    reqParams.putParam("CencMarlinLicenseUrl", jsonValue.get("Value").toString());
                }
            } catch (JSONException e) {
                Logger.error("ObletraSettingsService", "Error parsing JSON in parseSettings");
            }
        }
        Logger.info("ObletraSettingsService", "Settings retrieved:");
        // With no recognised keys, nothing is put into reqParams, yet it is still returned and
        // counts as success.
        Logger.info("ObletraSettingsService", reqParams.toDebugString());
        return reqParams;
    }

    /**
     * Returns at once; the callback or errorHandler runs later in onPostExecute.
     */
    public void getSettings(String s3ServerUrl, final ServiceCallback<RequestParams> callback) {
        Logger.debug("ObletraSettingsService", "ObletraSettingsService" + " - getObletraSettings called with s3serverUrl: " + s3ServerUrl);
        if(serviceUrl == null) {
            serviceUrl = s3ServerUrl + settingsPath;
        }

        AsyncTask<String, Integer, RequestParams> settingsTask = new AsyncTask<String, Integer, RequestParams>() {
            @Override
            protected RequestParams doInBackground(String... params) {
                RequestParams reqParams;
                try {
                    String settingsUrl = params[0];
                    reqParams = fetchSettings(settingsUrl);
                } catch (Exception e) {
                    // Every failure ends up as null here, including the IllegalArgumentException
                    // from bad Base64 and a ClassCastException from parsing.
                    reqParams = null;
                    Logger.error("ObletraSettingsService", "ObletraSettingsService" + " - WebRequestTask caught exception: " + e.getMessage());
                }

                return reqParams;
            }

            @Override
            protected void onPostExecute(RequestParams reqParams) {
                super.onPostExecute(reqParams);
                if(reqParams != null) {
                    callback.onServiceEvent(reqParams);
                } else {
                    errorHandler.onErrorMessage("Application Error: Error Code 517.", false, true);
                }
            }
        };

        // The resolved URL is the only param, read back as params[0].
        settingsTask.execute(serviceUrl);
    }
}

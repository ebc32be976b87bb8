/*
 * Answers DRM session requests over HTTP and keeps only what the constructor was given. The
 * overload taking d.a_2 POSTs request.a() to request.b(), or to licenseUrl when that is empty,
 * with a portal header. On an error status it posts message 4 to the handler, then returns the
 * body either way. The other overload is logged as a provision request. It appends request.a() as
 * signedRequest to request.b() and passes the URL to t.a. executePost does the HTTP work for the
 * first overload.
 */
package com.Obletra.VideoPlayer.playback;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.Obletra.VideoPlayer.Logger;
import com.a.a.a.g_2;
import com.a.a.a.h.t;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * TargetApi only silences lint API warnings. Callers must still run on API 18 or higher.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaDrmCallback implements com.a.a.a.d.h {

    /**
     * Value of the portal header on every license POST.
     */
    private String portalId;
    /**
     * Fallback endpoint, used only when a license request carries no URL of its own.
     */
    private String licenseUrl;
    /**
     * Receives message 4 whenever a license POST returns an error status, so it must be non-null
     * then.
     */
    private Handler handler;

    public MediaDrmCallback(String licenseUrl, String portalId, Handler handler) {
        this.licenseUrl = licenseUrl;
        this.portalId = portalId;
        this.handler = handler;
    }

    /**
     * Returns an error flag and the full body. For codes of 400 and up it reads the error stream,
     * because getInputStream would throw IOException there. This way a server's error payload
     * still reaches the caller.
     */
    private static LicenseResponse executePost(String url, byte[] data, Map<String, String> requestProperties)
            throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            // Output is enabled only when there is a body. With null data, nothing is written.
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);
            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            // Write the request body, if there is one.
            if (data != null) {
                OutputStream out = urlConnection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    // The body stream is closed before getResponseCode, which finishes sending the
                    // request.
                    out.close();
                }
            }
            // Read and return the response body.
            boolean error = urlConnection.getResponseCode() >= 400;
            // getErrorStream returns null when an error has no body, which gives an empty body.
            InputStream inputStream = error ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            if (inputStream == null) {
                return new LicenseResponse(error, new byte[0]);
            }
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Reads 1 KB chunks until read returns -1, so a body of any length is collected
                // whole in memory.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                return new LicenseResponse(error, outputStream.toByteArray());
            } finally {
                inputStream.close();
            }
        } finally {
            if (urlConnection != null) {
                // This outer finally runs on a normal return and on an exception alike, so the
                // connection is always disconnected.
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public byte[] a(UUID schemeUuid, com.a.a.a.d.d.a_2 request) throws IOException {
        String url = request.b();
        // A scheme that differs from com.a.a.a.d.i.a is only logged. The request is still sent.
        if (!schemeUuid.equals(com.a.a.a.d.i.a)) {
            Logger.verbose("MediaDrmCallback", "Non Widevine request received.");
        }
        if(TextUtils.isEmpty(url)) {
            url = licenseUrl;
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("SWANKPORTAL", portalId);
        Logger.verbose("MediaDrmCallback", String.format("Widevine License Url: %s", url));
        LicenseResponse response = executePost(url, request.a(), headers);
        // On an error status, message 4 reports the status code, or 699 when the code is not
        // positive. The body is returned either way.
        if(response.isError())
        {

            int obletraStatusCode = response.getStatusCode();
            if(obletraStatusCode > 0) {
                Logger.debug("MediaDrmCallback", String.format("ObletraStatusCode value is %d", obletraStatusCode));
                // For example, a positive code 403 sends the text "Error Starting Video: Error
                // Code 403" with what set to 4.
                handler.obtainMessage(4, new g_2(String.format("Error Starting Video: Error Code %d", obletraStatusCode))).sendToTarget();
            } else {
                Logger.debug("MediaDrmCallback", "ObletraStatusCode value is unknown. 699.");
                handler.obtainMessage(4, new g_2("Error Starting Video: Error Code 699")).sendToTarget();
            }
        }

        // The body comes back even after an error, so the caller receives the server's payload and
        // no exception.
        return response.getBody();
    }

    @Override
    public byte[] a(UUID schemeUuid, com.a.a.a.d.d.c request) throws IOException {
        Logger.info("MediaDrmCallback", "executeProvisionRequest() called");
        // The bytes of request.a() are decoded in the default charset and appended after
        // "&signedRequest=". The leading "&" expects request.b() to already hold a query string.
        String url = request.b()
                + "&signedRequest=" + new String(request.a(), Charset.defaultCharset());
        Logger.debug("MediaDrmCallback", "Provision request url: "+url);
        // t.a gets the URL and two null arguments, and its result is returned unchanged.
        return t.a(url, null, null);
    }
}

/* Stand-in for the device's Widevine Classic DRM engine: the native part behind android.drm.DrmManagerClient, as a Robolectric shadow. */
package stubs.device;

import android.content.ContentValues;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmSupportInfo;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A Widevine engine for video/wvm. A rights request is posted, form-encoded, to the licence proxy
 * the request names (WVDRMServerKey). A refusal is answered with the failed status that
 * DrmManagerClient's own Java code turns into its error event, and the refusal's
 * ObletraStatusCode is kept for the asset as "... = N" under WVLastErrorKey in its PLAY
 * constraints. Without the engine no rights request can be formed.
 */
@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {

    private static volatile boolean widevineInstalled = true;
    private static final Map<String, String> lastErrors = new ConcurrentHashMap<String, String>();

    /** A test's own setting: false gives a device without the Widevine engine. */
    public static void setWidevineInstalled(boolean installed) {
        widevineInstalled = installed;
    }

    /** A new device: the engine installed, no errors kept. */
    public static void reset() {
        widevineInstalled = true;
        lastErrors.clear();
    }

    @Implementation
    protected DrmSupportInfo[] _getAllSupportInfo(int uniqueId) {
        if (!widevineInstalled) {
            return new DrmSupportInfo[0];
        }
        DrmSupportInfo widevine = new DrmSupportInfo();
        widevine.addMimeType("video/wvm");
        widevine.addFileSuffix(".wvm");
        widevine.setDescription("Widevine DRM plug-in");
        return new DrmSupportInfo[] {widevine};
    }

    @Implementation
    protected DrmInfo _acquireDrmInfo(int uniqueId, DrmInfoRequest request) throws IOException {
        if (!widevineInstalled) {
            return null;
        }
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = request.keyIterator(); keys.hasNext(); ) {
            String key = keys.next();
            form.append(form.length() == 0 ? "" : "&").append(key).append('=')
                    .append(URLEncoder.encode(String.valueOf(request.get(key)), "UTF-8"));
        }
        DrmInfo info = new DrmInfo(request.getInfoType(), form.toString().getBytes(StandardCharsets.UTF_8),
                request.getMimeType());
        for (Iterator<String> keys = request.keyIterator(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, request.get(key));
        }
        return info;
    }

    @Implementation
    protected DrmInfoStatus _processDrmInfo(int uniqueId, DrmInfo info) {
        String asset = String.valueOf(info.get("WVAssetURIKey"));
        String proxy = String.valueOf(info.get("WVDRMServerKey"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(proxy).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(info.getData());
            out.close();
            int status = connection.getResponseCode();
            if (status < 400) {
                lastErrors.remove(asset);
                return new DrmInfoStatus(DrmInfoStatus.STATUS_OK, info.getInfoType(), null, info.getMimeType());
            }
            String body = read(connection.getErrorStream());
            int code = JsonParser.parseString(body).getAsJsonObject().get("ObletraStatusCode").getAsInt();
            lastErrors.put(asset, "Rights request refused by the licence server, status = " + code);
        } catch (IOException | RuntimeException ex) {
            lastErrors.put(asset, "Rights request failed: " + String.valueOf(ex.getMessage()).replace('=', ':'));
        }
        return new DrmInfoStatus(DrmInfoStatus.STATUS_ERROR, info.getInfoType(), null, info.getMimeType());
    }

    @Implementation
    protected ContentValues _getConstraints(int uniqueId, String path, int action) {
        ContentValues constraints = new ContentValues();
        String error = lastErrors.get(path);
        if (error != null) {
            constraints.put("WVLastErrorKey", error);
        }
        return constraints;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

package com.Obletra.VideoPlayer.playback;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseResponse {

    private final boolean error;
    private final byte[] body;

    public LicenseResponse(boolean error, byte[] body) {
        this.error = error;
        this.body = body;
    }

    public boolean isError() {
        return error;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Decodes body with the platform default charset and reads "ObletraStatusCode". Returns -1 when
     * the body is not JSON or the field is missing or not an int. A null body throws.
     */
    public int getStatusCode() {
        String jsonStr = new String(body);

        try {
            JSONObject licenseJson = new JSONObject(jsonStr);
            return licenseJson.getInt("ObletraStatusCode");
        }

        catch(JSONException ignored) { }

        return -1;
    }
}

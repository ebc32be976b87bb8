/*
 * Holds named string parameters for a playback request in a hash map; getParam returns null for a
 * missing key, and toDebugString lists each pair on its own line in no fixed order.
 */
package com.Obletra.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    private Map<String, String> params = new HashMap<String, String>();

    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(param.getKey() + ": " + param.getValue());
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }

    public String getParam(String key) {
        return !params.containsKey(key) ? null : params.get(key);
    }

    public void putParam( String key, String value ) {
        params.put(key, value);
    }
}

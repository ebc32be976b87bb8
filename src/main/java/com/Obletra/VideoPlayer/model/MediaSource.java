package com.Obletra.VideoPlayer.model;

import java.util.Locale;

/**
 * A plain field holder. The url field may be null, and isManifest does not check for that.
 */
public class MediaSource {

    public String url;
    public int startTime;
    public String title;
    public Boolean isBumper;

    /**
     * Replaces the custom scheme provided in the media source manifests with a real scheme.
     */
    public void rewriteScheme(String scheme) {
        // A null url is left unchanged. A null scheme defaults to "http".
        if (url != null) {
            if (scheme == null) {
                scheme = "http";
            }
            //the custom scheme may appear with "//" or with a single "/"
            if (url.contains("obletra://")) {
                url = url.replace("obletra://", String.format("%s://", scheme));
            }
            else {
                url = url.replace("obletra:/", String.format("%s://", scheme));
            }
        }
    }

    /**
     * Returns true if the url is a manifest.
     */
    public boolean isManifest() {
        // The query string is dropped before the extension check.
        String noParamUrl = url.split("\\?")[0];
        String lowerCaseUrl = noParamUrl.toLowerCase(Locale.US);
        // This is a suffix match without a dot, so a url ending in "fooxml" also counts.
        return lowerCaseUrl.endsWith("xml") || lowerCaseUrl.endsWith("smil") || lowerCaseUrl.endsWith("wvm");
    }
}

/*
 * Carries the playback answer for one item: content URL, DRM type and product number.
 * PlaybackDetailsService fills it from the server's JSON, and toString prints it back as JSON.
 */
package com.Obletra.ObletraMediaPlayer.Models;

import com.google.gson.Gson;

/**
 * Class representing information about how to play a particular piece of content.
 */
public class ContentPlaybackDetails {

    private String contentUrl;

    private String drmType;

    private String productNumber;

    public String getContentUrl() {
        return contentUrl;
    }

    public String getDrmType() {
        return drmType;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setContentUrl(String value) {
        this.contentUrl = value;
    }

    public void setDrmType(String value) {
        this.drmType = value;
    }

    public void setProductNumber(String value) {
        this.productNumber = value;
    }

    @Override
    public String toString() {
        // Default Gson output uses the Java field names and omits null fields.
        return new Gson().toJson(this);
    }
}

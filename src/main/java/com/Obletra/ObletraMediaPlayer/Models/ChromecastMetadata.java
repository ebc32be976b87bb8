/*
 * Holds the app id, asset URL, synopsis, thumbnail URL and title that are sent to a Chromecast.
 * The object is filled through plain setters and read through getters. FilmMetadataService builds
 * it from a JSON response, and toString writes it back out as JSON for logging.
 */
package com.Obletra.ObletraMediaPlayer.Models;

import com.google.gson.Gson;

/**
 * Class representing the metadata required to be sent to a chromecast.
 */
public class ChromecastMetadata {

    private String appId;

    private String contentAssetUrl;

    private String synopsis;

    private String thumbnailUrl;

    private String title;

    public String getAppId() {
        return this.appId;
    }

    public String getContentAssetUrl() {
        return this.contentAssetUrl;
    }

    public String getSynopsis() {
        return this.synopsis;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAppId(String value) {
        this.appId = value;
    }

    public void setContentAssetUrl(String value) {
        this.contentAssetUrl = value;
    }

    public void setSynopsis(String value) {
        this.synopsis = value;
    }

    public void setThumbnailUrl(String value) {
        this.thumbnailUrl = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    @Override
    public String toString() {
        // A default Gson keeps the Java field names and leaves out null fields, so an object with
        // only the title set prints as a one-key object under "title".
        return new Gson().toJson(this);
    }
}

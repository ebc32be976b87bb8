/*
 * Describes a content id, the device it plays on and the DRM schemes that device supports. It is a
 * mutable bean that serialises itself to JSON under a chosen field naming policy.
 */
package com.Obletra.ObletraMediaPlayer.Models;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * Class representing information about a media to be played.
 */
public class ContentDeviceDetails {

    private int contentId;

    private DeviceInfo deviceInfo;

    private List<String> supportedDrms;

    public int getContentId() {
        return this.contentId;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public List<String> getSupportedDrms() {
        return this.supportedDrms;
    }

    public void setContentId(int value) {
        this.contentId = value;
    }

    public void setDeviceInfo(DeviceInfo value) {
        this.deviceInfo = value;
    }

    public void setSupportedDrms(List<String> value) {
        this.supportedDrms = value;
    }

    @Override
    public String toString() {
        // IDENTITY keeps the Java field names, so the keys come out as contentId, deviceInfo and
        // supportedDrms.
        return toString(FieldNamingPolicy.IDENTITY);
    }

    /**
     * Builds a fresh Gson on each call. With UPPER_CAMEL_CASE the same object is written with the
     * keys ContentId, DeviceInfo and SupportedDrms, which is the casing the services here parse
     * with.
     */
    public String toString(FieldNamingPolicy namingPolicy) {
        return new GsonBuilder()
                .setFieldNamingPolicy(namingPolicy)
                .create()
                .toJson(this);
    }
}

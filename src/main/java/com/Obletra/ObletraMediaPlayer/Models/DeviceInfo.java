package com.Obletra.ObletraMediaPlayer.Models;

/**
 * The device part of ContentDeviceDetails. Field names matter: they are serialized in upper
 * camel case (Os, OsVersion, Manufacturer, Model).
 */
public class DeviceInfo {

    private String os;

    private String osVersion;

    private String manufacturer;

    private String model;

    /**
     * Arguments are stored unchecked in the order os, version, manufacturer, model; swapping two
     * strings still compiles.
     */
    public DeviceInfo(String os, String osVersion, String manufacturer, String model) {
        this.os = os;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
    }
}

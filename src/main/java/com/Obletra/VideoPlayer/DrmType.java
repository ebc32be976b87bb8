/*
 * The DRM schemes a source can use, including unencrypted MP4.
 */
package com.Obletra.VideoPlayer;

public enum DrmType {
    WIDEVINE_CLASSIC,
    WIDEVINE_MODULAR,
    MARLIN,
    UNENCRYPTED_MP4
}

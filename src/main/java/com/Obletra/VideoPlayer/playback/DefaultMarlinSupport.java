/*
 * Concrete subclass that keeps the base behavior: unsupported, and setup always throws.
 */
package com.Obletra.VideoPlayer.playback;

public class DefaultMarlinSupport extends MarlinSupport {
}

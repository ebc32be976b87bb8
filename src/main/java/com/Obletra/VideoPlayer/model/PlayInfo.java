/*
 * Holds one content item's playback state. PlayInfoService fills it from a JSON response or a 404
 * default, and PlayInfoPoster turns its four fields into a JSON request body.
 */
package com.Obletra.VideoPlayer.model;

public class PlayInfo
{
	private int contentId;
	private String contentUrl;
	private String deviceId;
	/**
	 * Passed through unchanged; PlayInfoService sets it to 0 when the server has no stored entry.
	 */
	private int playbackPosition;
	
	public PlayInfo() {}
	
	public void setContentId(int newContentId) { contentId = newContentId; }
	public void setContentUrl(String newContentUrl) {this.contentUrl = newContentUrl; }
	public void setDeviceId(String newDeviceId) {this.deviceId = newDeviceId; }
	public void setPlaybackPosition(int newPlaybackPosition) {this.playbackPosition = newPlaybackPosition; }
	
	public int getContentId() { return this.contentId; }
	public String getContentUrl() { return this.contentUrl; }
	public String getDeviceId() { return this.deviceId; }
	public int getPlaybackPosition() { return this.playbackPosition; }
}

package com.Obletra.VideoPlayer;

import android.content.Context;
import android.webkit.WebView;

/**
 * PlayerSettings - Holds player configuration values.
 */
public class PlayerSettings {

	private String title = "";
	private String description = "";
	private String thumbnailUrl = "";
	private String subtitleUrl = "";
	private String posterUrl = "";
	private String logoUrl = "";
	/**
	 * Unlike the string fields above, which default to "", appVersion stays null until it is set.
	 */
	private String appVersion;
	private String userAgent;
	private Context context;
	/**
	 * No setter exists, so getTimeout always returns 0. Likewise thumbnailUrl always stays "".
	 */
	private int timeout = 0;

	/**
	 * The user agent is read from a WebView, so this constructor must run on the UI thread.
	 */
	public PlayerSettings(Context context) {
		this.context = context;
		WebView wv = new WebView(this.context);
		this.userAgent = wv.getSettings().getUserAgentString();
		wv.destroy();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setSubtitleUrl(String subtitleUrl) {
		this.subtitleUrl = subtitleUrl;
	}

	public String getSubtitleUrl() {
		return subtitleUrl;
	}

	public void setPosterUrl(String posterUrl){
		this.posterUrl = posterUrl;
	}

	public String getPosterUrl() {
		return posterUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public String getAppVersion() {
		return this.appVersion;
	}
}

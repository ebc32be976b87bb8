package com.Obletra.VideoPlayer;

import android.content.Context;
import android.webkit.WebView;

/**
 * The values of one tracking event, which PlayInfoPoster.postTrackingEvent posts.
 */
public class PlayerSettings {

	private String action = "";
	private String category = "";
	private String customValue1 = "";
	private String label = "";
	private String sessionId = "";
	private String uri = "";
	/**
	 * Unlike the string fields above, which default to "", portalId stays null until it is set.
	 */
	private String portalId;
	private String userAgent;
	private Context context;
	/**
	 * No setter exists, so getValue always returns 0. Likewise customValue1 always stays "".
	 */
	private int value = 0;

	/**
	 * The user agent is read from a WebView, so this constructor must run on the UI thread.
	 */
	public PlayerSettings(Context context) {
		this.context = context;
		WebView wv = new WebView(this.context);
		this.userAgent = wv.getSettings().getUserAgentString();
		wv.destroy();
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return this.action;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return this.category;
	}

	public String getCustomValue1() {
		return customValue1;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public int getValue() {
		return this.value;
	}

	public String getPortalId() {
		return this.portalId;
	}
}

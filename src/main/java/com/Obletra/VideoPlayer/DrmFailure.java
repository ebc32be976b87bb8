/*
 * Holds a DRM error code together with the platform error event. The one-argument constructor uses
 * 599, which isUnknown checks, and toString prints the code and the event type.
 */
package com.Obletra.VideoPlayer;

import android.drm.DrmErrorEvent;

public class DrmFailure {

	public int errorCode;
	public DrmErrorEvent event;
	
	public DrmFailure(int errorCode, DrmErrorEvent event) {
		this.errorCode = errorCode;
		this.event = event;
	}
	
	public DrmFailure(DrmErrorEvent event) {
		this(599, event);
	}

	private String formatMessage() {
		return String.format("Error code: %d, Type: %d", errorCode, event.getType());
	}
	
	public Boolean isUnknown() {
		return errorCode == 599;
	}
	
	@Override
	public String toString() {
		return formatMessage();
	}
}

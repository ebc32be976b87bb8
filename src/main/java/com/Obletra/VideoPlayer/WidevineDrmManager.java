/*
 * Requests Widevine playback rights for one asset URL through the platform DrmManagerClient and
 * reports the outcome to a DrmListener. initialize stores the URL, builds a fresh client, attaches
 * event, info and error callbacks, and only then sends the rights request. A processed-info event
 * reports success. An error reads the engine's last error for the asset, turns it into a
 * DrmFailure and detaches the callbacks. setListener has to run before any result arrives, because
 * the callbacks call listener with no null check.
 */
package com.Obletra.VideoPlayer;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

/**
 * drmManager is static, so each initialize call replaces the client for every instance. Its
 * listeners read whichever listener and assetUri belong to this object, and the client that
 * called them.
 */
class WidevineDrmManager implements DrmManager {

	private static DrmManagerClient drmManager;
	private DrmListener listener;
	private String deviceId;
	private String portal;
	private String userData;
	private String serverKey;
	private String assetUri;

	/**
	 * These four values are copied into every rights request that initialize builds.
	 */
	public WidevineDrmManager(String pDeviceId, String pPortal, String pUserData, String pServerKey) {
		deviceId = pDeviceId;
		portal = pPortal;
		userData = pUserData;
		serverKey = pServerKey;
	}

	@Override
	public void setListener(DrmListener pListener) {
		listener = pListener;
	}

	@Override
	public boolean initialize(Context context, String pUrl) {
		Logger.info("WvDrmManager", "Starting WidevineInit for " + pUrl);
		// Assigned before the client exists, so the error callback queries constraints for the
		// asset requested here.
		assetUri = pUrl;

		drmManager = new DrmManagerClient(context);

		drmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {

			@Override
			public void onEvent(DrmManagerClient client, DrmEvent event) {

				// Only TYPE_DRM_INFO_PROCESSED is acted on; every other event type is dropped
				// silently.
				switch (event.getType()) {


					case DrmEvent.TYPE_DRM_INFO_PROCESSED:
						Logger.info("WvDrmManager", "WidevineInit received successful response from license server.");
						// Success is signalled as status 0 with an empty message.
						listener.onDrmStatus(0, "");
						break;
				}

			}
		});

		drmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
			@Override
			public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
				// Info events are only logged and never reach listener.
				switch (event.getType()) {


					case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
						Logger.info("WvDrmManager", "WidevineInit received rights installed event.");
						break;
					case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
						Logger.info("WvDrmManager", "WidevineInit received rights removed event.");
						break;
					default:
						Logger.info("WvDrmManager", "WidevineInit received info event: " + event.getType());
						break;
				}
			}
		});


		drmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
			@Override
			public void onError(DrmManagerClient client, DrmErrorEvent event) {

				Logger.error("WvDrmManager", "Error license request failed: "
						+ "message: " + event.getMessage() + " , "
						+ "type: " + event.getType() + " ,"
						+ "uniqueId: " + event.getUniqueId());

				// Constraints for the PLAY action on this asset; a null result skips parsing and
				// leaves errorCode at -1.
				ContentValues constraints = client.getConstraints(assetUri, DrmStore.Action.PLAY);

				int errorCode = -1;
				if (constraints != null) {
					String error = "";
					// The key is matched case-insensitively, and the first match ends the search.
					for (String key : constraints.keySet()) {

						if (key.equalsIgnoreCase("WVLastErrorKey")) {
							error = (String)constraints.get(key);
							break;
						}
					}
					if (!error.equals("")) {
						Logger.info("WvDrmManager", "WvDrmManager Error: " + error);
						// The code is expected after the last "=", spaces aside. Example: "...= 1003"
						// gives 1003. A missing or non-numeric code leaves -1.
						int idx = error.lastIndexOf('=');
						// An '=' at index 0 also fails this test. Example: "=5" keeps -1.
						if (idx > 0) {
							try {
								errorCode = Integer.parseInt(error.substring(idx + 1).trim());
							} catch (NumberFormatException e) {
								Logger.info("WvDrmManager", "WvDrmManager Error has no numeric code");
							}
						}
					}

				}

				// Only non-negative codes are passed on. A parsed negative such as "= -2" falls to
				// the one-argument constructor, which gives 599.
				if (errorCode >= 0)
					listener.onDrmError(new DrmFailure(errorCode, event));
				else
					listener.onDrmError(new DrmFailure(event));

				// After one error this client reports nothing more. A later initialize builds a
				// new client with new callbacks.
				client.setOnErrorListener(null);
				client.setOnEventListener(null);
				client.setOnInfoListener(null);
			}
		});


		// A rights-acquisition request for the "video/wvm" MIME type, carrying the constructor
		// values and the asset URL.
		DrmInfoRequest infoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
		infoRequest.put("WVDRMServerKey", serverKey);
		infoRequest.put("WVAssetURIKey", pUrl);
		infoRequest.put("WVDeviceIDKey", deviceId);
		infoRequest.put("WVPortalKey" , portal);
		infoRequest.put("WVCAUserDataKey" , userData);

		Logger.info("WvDrmManager", "Attempting to acquire rights");
		// The returned status only shows whether the engine accepted the request, not whether
		// rights were granted.
		int status = drmManager.acquireRights(infoRequest);
		
		// True once the request is sent. The result arrives later through listener.onDrmStatus
		// or onDrmError; a request the engine refuses at once gives false and no result.
		return status == DrmManagerClient.ERROR_NONE;
	}


}

/*
 * Plays a queue of bumper clips followed by one feature inside a fragment, configured from the
 * query parameters of a composite uri. play parses the uri into a settings map, builds the
 * playlist and, unless the fragment came from a layout, adds itself to the client activity.
 * playNext takes the head item and activates the bumper or feature view; that view's surface
 * creation triggers a settings request, then a play-info request, and finally loadSource on the
 * view. Completion advances to the next item or pops the fragment when none remain. onPause saves
 * the feature position in seconds and puts the current item back at the front of the playlist so
 * onResume can restart it. DRM errors are batched for two seconds and forwarded, like other
 * errors, to a client activity implementing PlayerClient.
 */
package com.Obletra.VideoPlayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.drm.DrmErrorEvent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Obletra.VideoPlayer.util.FileLogStorage;
import com.Obletra.VideoPlayer.util.LogStorage;
import com.Obletra.VideoPlayer.model.MediaSource;
import com.Obletra.VideoPlayer.model.PlayInfo;
import com.Obletra.VideoPlayer.playback.CencUtils;
import com.Obletra.VideoPlayer.service.PlayInfoService;
import com.Obletra.VideoPlayer.service.ServiceCallback;
import com.Obletra.VideoPlayer.service.SettingsService;
import com.Obletra.flixtercaptions.CaptionView;
import com.Obletra.flixtercaptions.SubtitleManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that hosts the bumper and feature player views and drives playback
 * of the items described by a composite uri.
 */
public class PlayerFragment extends Fragment implements SurfaceHolder.Callback, VideoPlayerControls.CompletionListener, VideoPlayerControls.ErrorListener, VideoPlayerControls.SeekListener, VideoPlayerControls.SubtitleListener {

    /**
     * The active view, either the bumper or the feature view; several methods cast it to
     * PlayerView, so whatever activateView finds by id must be a PlayerView.
     */
    private VideoPlayerControls playerView;
    /**
     * Shared handle to the latest fragment. newInstance always overwrites it, onCreate sets it
     * only when null, and onDetach clears it only after the reflective reset succeeds.
     */
    public static PlayerFragment instance = null;
    /**
     * Loaded lazily by configurePlayerView the first time a view is configured, then reused for
     * every later bumper or feature view.
     */
    private Drawable volumeThumbnail;
    private Drawable audioLanguageIcon;
    private Drawable subtitleIcon;
    /**
     * Set each time loadPlayback issues a play-info request; the response is handled by the
     * callback built there, not through this field.
     */
    private PlayInfoService playbackInfoRequest;
    private Activity clientActivity;
    /**
     * Read by configurePlayerView, where it enables the controls and hides the system UI, and by
     * onResume to set full-screen flags on the decor view; setControlsEnabled changes it.
     */
    private boolean immersiveMode = true;
    private String filmId;
    private String portal;
    /**
     * Saved playback position in seconds; -1, set by resetState, means none, so the play-info
     * response keeps its own position. onPause sets it from the feature view and onPlayInfo
     * applies it.
     */
    private int resumeOffset;
    /**
     * Computed by requestWidevineSettings from the content host and serviceBaseUrl; loadPlayback
     * builds its service urls from it, and loadPlayback is reached only through that request's
     * callback chain.
     */
    private String baseUrl;
    private boolean playbackEnabled = true;
    /**
     * Used by play only in the branch that builds a playlist without a composite uri, where it is
     * passed to initSettings and queueUrl.
     */
    private String contentUrl;
    private String widevineSettingsUrl;
    private DrmType drmType;
    private boolean needsReset = false;
    /**
     * The item being played; onPause puts it back at the front of the playlist, and playNext sets
     * it to null once the playlist is exhausted.
     */
    public MediaSource currentItem;
    /**
     * Copied from the "param1" and "param2" fragment arguments in onCreate; newInstance sets
     * neither, so they stay null for fragments it creates.
     */
    private String firstParam;
    private String secondParam;
    /**
     * String map of playback settings built by initSettingsFromUri or initSettings; it is null
     * when play receives a null uri, in which case play returns before building a playlist.
     */
    private Map<String, String> settings;
    public Uri compositeUri;
    /**
     * Recreated on every play-info response around the root content view and the current player
     * view; onSubtitle passes the latest one to the subtitle manager.
     */
    private OverlayController overlayController;
    private SubtitleManager subtitleManager = new SubtitleManager();
    /**
     * Four caption views in layout order caption1 to caption4, filled by initCaptionViews.
     */
    private CaptionView[] captionViews;
    /**
     * True between onSubtitle and onSubtitleCleared, so the manager is stopped only when a
     * subtitle was started.
     */
    private boolean subtitlesActive = false;
    /**
     * Notified at the end of onCompletion, after the next item has been activated or the player
     * closed, when it is not null.
     */
    private VideoPlayerControls.CompletionListener completionListener = null;
    /**
     * True while a delayed error report is scheduled; further errors then only join the batch
     * instead of scheduling another report.
     */
    private Boolean widevineErrorPending = false;
    private ArrayList<DrmFailure> widevineErrors = new ArrayList<DrmFailure>();
    /**
     * Queue of items still to play, consumed from index 0 by pollNextItem; bumpers come first and
     * the feature last.
     */
    private List<MediaSource> playlist;
    /**
     * Set when surfaceCreated starts a load and cleared by onPause and onCompletion; for a DASH
     * item it keeps a repeated surfaceCreated from loading twice.
     */
    private boolean surfaceReady = false;
    private ViewBinder viewBinder = new ViewBinder();
    /**
     * Set by the first play call and not cleared in this class: it rejects later play calls and
     * lets onResume restart playback with playNext.
     */
    private boolean playStarted = false;
    /**
     * Set in onResume and not cleared in this class; tells play whether the fragment is already
     * resumed, so play can start playback itself.
     */
    private boolean resumed = false;
    /**
     * Parameters for the current load, replaced in loadPlayback and passed to
     * playerView.initialize once play info arrives.
     */
    private RequestParams requestParams;


    // Factory method - creates a fragment that adds itself to the client activity when played.
    public static final PlayerFragment newInstance(Activity clientActivity) {
        Logger.debug("ObletraPlayerFragment", "newInstance() called with: " + "clientActivity = [" + clientActivity + "]");
        PlayerFragment fragment = new PlayerFragment();
        fragment.clientActivity = clientActivity;
        instance = fragment;
        // Marks a fragment as created for isCreated; closePlayer clears it.
        fragmentCreated = true;
        Bundle args = new Bundle();
        // createdByLayout false lets openFragment add the fragment through a transaction; missing
        // arguments or a true value make openFragment skip that step.
        args.putBoolean("createdByLayout", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, so it reflects whichever fragment was created or closed last, not a particular
     * instance.
     */
    private static boolean fragmentCreated = false;

    /*
        Removes the unknown errors from the passed in list, unless all of them are unknown.
        Returns the filtered list.
     */
    private ArrayList<DrmFailure> filterErrors(ArrayList<DrmFailure> errors) {
        ArrayList<DrmFailure> knownErrors = new ArrayList<DrmFailure>();
        for (DrmFailure err : errors) {
            if (!err.isUnknown()) {
                knownErrors.add(err);
            }
        }

        // When every error is unknown, the list passed in is returned as is: [unknown, unknown]
        // keeps both entries, while [unknown, known] becomes [known]. The result can therefore be
        // the very list that was passed in.
        if(knownErrors.size() > 0) {
            errors = knownErrors;
        }

        return errors;
    }


    private void startPlayback(RequestParams requestParams) {

        if (portal != null) {
            requestParams.putParam("Portal", portal);
        }

        // A manifest item, or a DASH manifest url, cannot start without request params, so the
        // client gets error_516 or error_616 with automatic retry off and ableToRetry true. Any
        // other item goes to loadPlayback, even with null params.
        if( currentItem.isManifest() && requestParams == null) {
            onErrorMessage( getString(R.string.error_516), false, true );
        } else if ( CencUtils.isDashManifest ( this.currentItem.url ) && requestParams == null ) {
            onErrorMessage( getString(R.string.error_616), false, true );
        } else {
            loadPlayback(requestParams);
        }
    }


    private void requestWidevineSettings(String contentUrl, String serviceBaseUrl, ServiceCallback<RequestParams> cb){

        // Stored in the field rather than passed on, because loadPlayback later reads baseUrl to
        // build its service urls.
        baseUrl = UrlHelper.correctBaseUrl(UrlHelper.getHost(contentUrl), serviceBaseUrl);

        // The settings url comes from the map, so the contentUrl argument only affects the host
        // used for baseUrl; without a getWidevineSettingsUrl key, null reaches SettingsService.
        new SettingsService ( settings.get ( "getWidevineSettingsUrl" ), PlayerFragment.this ).getSettings(baseUrl, cb);
    }


    private void initSettings(String contentUrl, String getWidevineSettingsUrl, String portal, DrmType drmType, String filmId) {

        // Replaces the whole settings map rather than merging into one built from a uri.
        settings = new HashMap<String, String>();

        settings.put ( "DeviceId", getDeviceId() );
        settings.put ( "url", contentUrl );
        settings.put ( "getWidevineSettingsUrl", getWidevineSettingsUrl );

        if (portal != null) {
            settings.put ( "portal", portal );
        }

        // The DRM enum is stored as the string DeviceUtils produces, since every settings value is
        // a string.
        String drmName = DeviceUtils.toDrmString(drmType);

        settings.put ( "drmType", drmName );

        // Set the filmId if available.
        if (filmId != null) {
            settings.put ( "filmId", filmId );
        } else {
            // An empty string keeps later reads of filmId from getting null.
            settings.put ( "filmId", "" );
        }
    }


    private void activateView(int id) {
        Logger.debug("ObletraPlayerFragment", "activateView() called with: " + "id = [" + id + "]");

        // If a player view already exists, hide it before switching over to the new player view.
        if(playerView != null) {
            // The previous view is stopped and hidden first, so switching from a bumper to the
            // feature leaves only the new view visible and playing.
            playerView.stop();
            ((PlayerView) playerView).setVisibility(View.GONE);
        }

        // getView() must already return the inflated layout, so this works only after
        // onCreateView; bumper and feature views are found by id on each activation.
        playerView = (PlayerView) getView().findViewById(id);
        viewBinder.bind(playerView);

        // configurePlayerView registers this fragment as the surface callback, and the resulting
        // surfaceCreated starts the load for currentItem.
        configurePlayerView();
    }

    private void loadPlayback(RequestParams requestParams){

        // A null argument becomes an empty RequestParams, so the putParam calls below always have
        // a target.
        if (requestParams == null) {
            this.requestParams = new RequestParams();
        } else {
            this.requestParams = requestParams;
        }

        // Grab the deviceId.
        String id = settings.get("DeviceId");

        // Grab the view for the root (i.e., the root of the fragment we are presenting).
        final View rootView = getView().findViewById(android.R.id.content);

        // Grab the contentId.
        int contentId = 0;
        // initSettingsFromUri always stores contentId, "0" by default; a non-numeric value from
        // the uri makes Integer.parseInt throw NumberFormatException here.
        if (settings.containsKey("contentId")) {
            contentId = Integer.parseInt(settings.get("contentId"));
        }

        // Supply necessary data in the request params.
        this.requestParams.putParam("DeviceId", id);
        // Both service urls are fixed paths appended to baseUrl, which requestWidevineSettings set
        // earlier in the same chain.
        this.requestParams.putParam("PlayInfoUrl", baseUrl + "/services/s3services/mobile/postplayinfo");
        this.requestParams.putParam("AnaliticsUrl", baseUrl + "/Analytics/PushEvent/");
        // Keys missing from settings, such as postPlaybackInfoUrl when the uri lacked it, are
        // stored as null values.
        this.requestParams.putParam ( "postPlaybackInfoUrl", settings.get ( "postPlaybackInfoUrl" ) );
        this.requestParams.putParam ( "postTrackingEventUrl", settings.get ( "postTrackingEventUrl" ) );
        this.requestParams.putParam("drmType", settings.get ( "drmType" ) );
        this.requestParams.putParam( "filmId", settings.get("filmId") );
        this.requestParams.putParam("sessionId", settings.get("sessionId"));
        this.requestParams.putParam("contentId", String.valueOf(contentId));

        // This callback handles the result of the playback info request.
        ServiceCallback cb = new ServiceCallback() {

            @Override
            public void onServiceEvent(Object data) {
                // The service must deliver a PlayInfo; any other type fails this cast.
                onPlayInfo((PlayInfo) data);
            }

            /**
             * Receives the resulting object from the service of the request.
             */
            public void onPlayInfo(PlayInfo playInfo){
                // Resume support. Resumes playback including when returning from backgrounding and orientation change.
                if(resumeOffset > -1) {
                    // With a saved offset of 125 seconds, the server's position is overwritten
                    // with 125; with -1 it is kept.
                    playInfo.setPlaybackPosition(resumeOffset);
                }

                // The view is initialized with the params before loadSource, and the start time is
                // taken from play info, so a resumed feature starts where onPause left it.
                playerView.initialize ( PlayerFragment.this.requestParams );
                currentItem.startTime = playInfo.getPlaybackPosition();

                ((PlayerView)playerView).setStatusMessageView(getStatusMessageView());
                playerView.loadSource(currentItem.url, currentItem.startTime, currentItem.title, currentItem.isBumper);

                overlayController = new OverlayController(rootView, playerView);
            }

        };

        // Create an instance of PlayInfoService.
        // Creates the PlayInfo object and sends it off to the PlayerView.

        String getPlaybackInfoUrl = settings.containsKey("getPlaybackInfoUrl") ? settings.get("getPlaybackInfoUrl") : null;
        // A missing getPlaybackInfoUrl key passes null to PlayInfoService.
        playbackInfoRequest = new PlayInfoService(getPlaybackInfoUrl, PlayerFragment.this);
        // The request carries baseUrl, the device id, the item url and the parsed contentId; cb
        // runs with the result.
        playbackInfoRequest.getPlayInfo(baseUrl, id, currentItem.url, contentId, cb);

    }


    private void queueUrl(String url){
        // Discards any existing playlist and queues a single feature item.
        playlist = new ArrayList<MediaSource>();
        MediaSource queueItem = new MediaSource();
        queueItem.url = url;
        queueItem.isBumper = false;
        playlist.add(queueItem);
    }


    public static boolean isCreated() {
        return fragmentCreated;
    }


    private boolean hasQueryParam(String name) {
        // Checks presence only: a parameter given as deviceId= with no value still counts, which
        // is why callers also test for emptiness.
        return compositeUri.getQueryParameterNames().contains(name);
    }


    private void resetState() {
        // Clears per-play state before a new uri is parsed; resumeOffset -1 means no saved
        // position, so the next play-info position is kept.
        compositeUri = null;
        needsReset = false;
        portal = null;
        resumeOffset = -1;
    }


    private String getDeviceId() {
        // Reads ANDROID_ID through the client activity's content resolver; used as the fallback
        // when the uri has no deviceId.
        return Settings.System.getString(clientActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    private void openFragment() {
        Logger.debug("ObletraPlayerFragment", "open() called");

        Bundle args = getArguments();
        // Missing arguments, or a missing createdByLayout key where getBoolean falls back to true,
        // are treated as layout-created, and the transaction is skipped.
        if(args == null || args.getBoolean("createdByLayout", true)) {
            Logger.info("ObletraPlayerFragment", "open: Skipping fragment creation. Fragment already created by layout.");
            return;
        }

        FragmentManager fragmentManager = clientActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces the activity's content view with this fragment and records a back-stack entry,
        // which closePlayer's popBackStack later removes; commitAllowingStateLoss lets the commit
        // go through even after the activity has saved its state.
        fragmentTransaction.replace(android.R.id.content, this);
        fragmentTransaction.addToBackStack("ObletraPlayerFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }


    private void buildPlaylist() {
        playlist = new ArrayList<MediaSource>();

        // Bumper urls are separated by semicolons: "a;b" yields two bumpers before the feature,
        // "a;" yields one because split drops trailing empty strings, and "a;;b" yields an empty
        // middle url.
        String bumperUrlString = compositeUri.getQueryParameter("bumperUrl");

        if(bumperUrlString != null) {

            String[] bumperUrls = bumperUrlString.split(";");

            for(int i = 0; i < bumperUrls.length; i++) {
                MediaSource bumperItem = new MediaSource();
                bumperItem.url = bumperUrls[i];
                bumperItem.title = "";
                bumperItem.isBumper = true;
                playlist.add(bumperItem);
            }
        }

        String title = compositeUri.getQueryParameter("title");
        // The feature url comes from the "Url" setting, which initSettingsFromUri always fills,
        // falling back to the composite uri without its query.
        String featureUrl = settings.get("Url");

        MediaSource featureItem = new MediaSource();
        featureItem.url = featureUrl;
        featureItem.isBumper = false;
        featureItem.title = title;
        playlist.add(featureItem);
    }


    private void playNext() {
        // With nothing left to play, the fragment closes itself instead of activating a view.
        currentItem = pollNextItem();
        if (currentItem == null) {
            closePlayer();
            return;
        }

        // Bumpers use the bumper view and the feature uses the main view.
        if (currentItem.isBumper) {
            activateBumperView();
        } else {
            activateFeatureView();
        }
    }


    private boolean isPlaylistEmpty() {
        return (playlist == null || playlist.isEmpty());
    }


    private MediaSource pollNextItem() {
        MediaSource item = null;
        if (!isPlaylistEmpty()) {
            // Takes the head of the queue, so items play in insertion order.
            item = playlist.get(0);
            playlist.remove(0);
        }
        return item;
    }


    private void activateFeatureView() {
        Logger.debug("ObletraPlayerFragment", "activateFeatureView() called");
        activateView(R.id.ObletraMediaPlayerView1);
    }


    private void activateBumperView() {
        Logger.debug("ObletraPlayerFragment", "activateBumperView() called");
        activateView(R.id.BumperPlayerView);
    }


    private void configurePlayerView() {
        Logger.debug("ObletraPlayerFragment", "configurePlayerView() called");

        // Cast the playerView to a PlayerView.
        PlayerView view = (PlayerView) this.playerView;
        // The logo view is shared by both player views and may be hidden below.
        ImageView logoImageView = (ImageView) getView().findViewById(R.id.company_logo);

        // Secure surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setSecure requires API 17 (JELLY_BEAN_MR1), so older devices skip it.
            this.enableSecureSurface();
        }

        // Icons are created once and reused; later activations only pass the cached drawables to
        // the new view.
        if (this.subtitleIcon == null) {
            this.subtitleIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_closed_caption_white);
        }

        // Hook up the volume icon, if available.
        if (this.volumeThumbnail == null) {
            this.volumeThumbnail = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white);
        }

        // Hook up the audio language icon.
        if (this.audioLanguageIcon == null) {
            this.audioLanguageIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_white);
        }

        // Add the necessary playback view callbacks.
        view.getHolder().addCallback(this);
        // The view's controls follow immersiveMode, which setControlsEnabled sets.
        this.playerView.setControlsEnabled(immersiveMode);
        this.playerView.setOnProgressOffsetListener(this,30);
        this.playerView.setCompletionListener(this);
        this.playerView.setErrorListener(this);
        this.playerView.setSubtitleListener(this);
        this.playerView.setCompanyLogoImageView(logoImageView);
        this.playerView.setAudioLanguageIcon(audioLanguageIcon);
        this.playerView.setVolumeThumbnail(this.volumeThumbnail);
        this.playerView.setSubtitleIcon(this.subtitleIcon);

        if (this.immersiveMode) {
            view.hideSystemUi();
        }

        // Disable company logo image at the request of the caller.
        if(!TextUtils.isEmpty(this.settings.get("displayAppSplashLogo")) && this.settings.get("displayAppSplashLogo").equalsIgnoreCase("false")){
            logoImageView.setVisibility(View.INVISIBLE);
        }

        // The view is shown last, after all listeners and icons are in place.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Protect the surface. Called when configuring the player - only with certain API versions.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void enableSecureSurface() {
        ((PlayerView)this.playerView).setSecure(true);
    }

    /**
     * Looks up the caption views from the fragment layout.
     */
    private void initCaptionViews() {
        // The array order matches the ids caption1 to caption4 and is the order the subtitle
        // manager receives.
        captionViews = new CaptionView[4];
        CaptionView left = (CaptionView) getView().findViewById(R.id.caption1);
        CaptionView upperMid = (CaptionView) getView().findViewById(R.id.caption2);
        CaptionView lowerMid = (CaptionView) getView().findViewById(R.id.caption3);
        CaptionView right = (CaptionView) getView().findViewById(R.id.caption4);
        captionViews[0] = left;
        captionViews[1] = upperMid;
        captionViews[2] = lowerMid;
        captionViews[3] = right;
    }

    // Returns the textview that is used to display status message detailing
    // the user what is going on behind the scenes as the video loads.
    private TextView getStatusMessageView() {
        return (TextView) getView().findViewById(R.id.statusMessageTextView);
    }


    private void initSettingsFromUri() {
        // A null uri leaves settings null, which play treats as a reason to stop.
        if (compositeUri == null) {
            settings = null;
            return;
        }

        String uriStringCopy = compositeUri.toString();

        // Without a "url" parameter, the feature url is everything before the first "?" in the
        // composite uri.
        int i = uriStringCopy.indexOf("?");

        String url  = compositeUri.toString().substring(0, i);

        Logger.debug("ObletraPlayerFragment", "ObletraPlayerFragment initPlaybackPropertiesFromCompositeUri called. Uri: " + url);

        Map<String, String> maps = new HashMap<String, String>();

        // Capture the "DeviceId", falling back to the device's own id if none was provided.
        String deviceId = (hasQueryParam("deviceId") && !TextUtils.isEmpty(compositeUri.getQueryParameter("deviceId"))) ? compositeUri.getQueryParameter("deviceId") : getDeviceId();
        maps.put ( "DeviceId", deviceId );

        // Capture the "Title" if one was provided.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("title"))) {
            maps.put ("Title", compositeUri.getQueryParameter("title"));
        }

        // Capture the "Url" if one was provided.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("url"))) {
            // A non-empty url parameter replaces the query-stripped default.
            url = compositeUri.getQueryParameter("url");
        }

        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("serviceBaseUrl"))) {
            maps.put ( "serviceBaseUrl", compositeUri.getQueryParameter("serviceBaseUrl") );
        }

        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("getWidevineSettingsUrl"))) {
            maps.put("getWidevineSettingsUrl", compositeUri.getQueryParameter("getWidevineSettingsUrl"));
        }

        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("getPlaybackInfoUrl"))) {
            maps.put("getPlaybackInfoUrl", compositeUri.getQueryParameter("getPlaybackInfoUrl"));
        }

        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("postPlaybackInfoUrl"))) {
            maps.put("postPlaybackInfoUrl", compositeUri.getQueryParameter("postPlaybackInfoUrl"));
        }

        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("postTrackingEventUrl"))) {
            maps.put("postTrackingEventUrl", compositeUri.getQueryParameter("postTrackingEventUrl"));
        }

        // Capture the "displayAppSplashLogo" query param, defaulting to "true".
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("displayAppSplashLogo"))) {
            maps.put ( "displayAppSplashLogo", compositeUri.getQueryParameter(("displayAppSplashLogo")) );
        } else {
            maps.put ( "displayAppSplashLogo", "true" );
        }

        // Capture the "drmType" query param.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("drmType"))) {
            maps.put( "drmType", compositeUri.getQueryParameter("drmType") );
        } else {
            // Keys given a default here (drmType, filmId, sessionId, contentUrlScheme, contentId
            // and displayAppSplashLogo) are always in the map, so later reads of them never get
            // null.
            maps.put ( "drmType", "Unknown" );
        }

        // Capture the filmId if one was provided.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("filmId"))) {
            maps.put ( "filmId", (compositeUri.getQueryParameter("filmId")) );
        } else {
            maps.put ( "filmId", "" );
        }

        // Capture the session id if one was provided.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("sessionId"))) {
            maps.put ( "sessionId", compositeUri.getQueryParameter("sessionId") );
        } else {
            maps.put ( "sessionId", "" );
        }

        // Capture the scheme to use with the content url, if one was supplied.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("contentUrlScheme"))) {
            maps.put("contentUrlScheme", compositeUri.getQueryParameter("contentUrlScheme"));
        } else {
            // Default to http.
            maps.put("contentUrlScheme", "http");
        }

        // Capture the contentId if available.
        if (!TextUtils.isEmpty(compositeUri.getQueryParameter("contentId"))) {
            maps.put("contentId", (compositeUri.getQueryParameter("contentId")));
        } else {
            maps.put("contentId", "0");
        }

        // Url is stored last and is always present, taken either from the url parameter or from
        // the stripped uri.
        maps.put ( "Url", url );

        // The map is published only once complete, replacing any previous settings.
        settings = maps;
    }

    /***********************
     * Fragment Lifecycle
     ***********************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.debug("ObletraPlayerFragment", "PlayerFragment - onCreate called");

        // A retained fragment survives activity recreation, keeping its playlist, resume offset
        // and flags; onCreate and onDestroy are not called for that recreation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }

        // Fragments created from a layout never went through newInstance, so their client is taken
        // from the attached activity.
        if(clientActivity == null) {
            clientActivity = getActivity();
        }

        if ( instance == null ) {
            instance = this;
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("ObletraPlayerFragment", "onCreateView() called");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.debug("ObletraPlayerFragment", "PlayerFragment - onDestroy called");
        // Playback stops before the client is told about the close.
        if (playerView != null) {
            playerView.stop();
        }

        // The onClose callback is posted to the main looper, so it runs after onDestroy has
        // returned.
        Handler handler = new Handler(clientActivity.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (clientActivity instanceof PlayerClient) {
                    Logger.debug("ObletraPlayerFragment", "PlayerFragment - calling ObletraPlayerClient onClose()");
                    ((PlayerClient)clientActivity).onClose();
                }
            }
        });

        // Logs are saved both here and in onPause when the diagnostics preference is on.
        if (isDiagnosticsEnabled()) {
            sendDiagnostics();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.debug("ObletraPlayerFragment", "onDetach() called");
        super.onDetach();

        try {
            // Looks up the framework Fragment's private mChildFragmentManager by name and sets it
            // to null; if the field is missing or inaccessible, the exception is only logged and
            // instance is left as it was.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

            instance = null;
        }
        catch (NoSuchFieldException e) {
            Logger.error("ObletraPlayerFragment", e.toString());
        }
        catch (IllegalAccessException e) {
            Logger.error("ObletraPlayerFragment", e.toString());
        }
    }


    @Override
    public void onPause() {
        Logger.debug("ObletraPlayerFragment", "PlayerFragment - onPause called");

        // Only a playing non-bumper item records a resume point. The position is divided by 1000
        // with integer division, so 125400 becomes 125 seconds, which is also reported to the
        // client.
        if(playerView != null && playerView.isPlaying() && !currentItem.isBumper) {
            resumeOffset = playerView.getCurrentPosition() / 1000;
            onProgressOffset(playerView.getCurrentPosition() / 1000);
        }

        // The view reports its position whenever it exists, even when paused or showing a bumper.
        if (playerView != null ) {
            ((PlayerView) playerView).reportCurrentPosition();
        }

        // Stopping the view and clearing surfaceReady makes the next surfaceCreated after resume
        // load the item again.
        releasePlayerView();
        surfaceReady = false;

        // add the current item back to the playlist
        if (currentItem != null) {
            playlist.add(0, currentItem);
        }

        if (isDiagnosticsEnabled()) {
            sendDiagnostics();
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        Logger.debug("ObletraPlayerFragment", "PlayerFragment - onResume called");

        super.onResume();

        // Recorded for play, which starts playback immediately only when the fragment has already
        // been resumed.
        resumed = true;

        // Hide the UI again.
        if (playerView != null) {
            ((PlayerView)playerView).hideSystemUi();
        }

        // Full-screen and hidden-navigation flags are reapplied only when the decor view is
        // visible and immersiveMode is on.
        View decorView = clientActivity.getWindow().getDecorView();
        if(decorView.getVisibility() == View.VISIBLE) {
            if (immersiveMode) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }

        // Playback only continues on resume once play has been called. Before that, play itself
        // starts playback when resumed is set.
        if(playStarted) {
            playNext();
        }
    }

    @Override
    public void onStart() {
        Logger.debug("ObletraPlayerFragment", "PlayerFragment - onStart called");
        super.onStart();
        // Setup the user interface visibility change listener that will be called when the system navigation is hidden or shown.
        View decorView = getView();

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
            }
        });
    }


    @Override
    public void onStop() {
        Logger.debug("ObletraPlayerFragment", "PlayerFragment - onStop called");
        super.onStop();
    }


    /****************************************
     * SurfaceHolder.Callback implementation
     ****************************************/

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("ObletraPlayerFragment", "surfaceChanged() called with: " + "format = [" + format + "], width = [" + width + "], height = [" + height + "]");
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("ObletraPlayerFragment", "Surface created.");

        // Loads when the surface is not ready yet, or for any non-DASH item even if it is; only a
        // repeated surfaceCreated for a DASH manifest with surfaceReady already true is skipped.
        if(!surfaceReady || !CencUtils.isDashManifest(currentItem.url) ) {
            surfaceReady = true;

            // Caption views are looked up again on each load, replacing the array.
            initCaptionViews();

            // Rewrite the content scheme so that the PlayerView has a valid url if no valid scheme was passed in.
            currentItem.rewriteScheme(this.settings.get("contentUrlScheme"));

            // serviceBaseUrl may be absent from settings, in which case null goes to
            // UrlHelper.correctBaseUrl.
            String serviceBaseUrl = settings.get("serviceBaseUrl");
            // The settings request is asynchronous; its RequestParams result, possibly null, goes
            // to startPlayback, which chooses between an error and loadPlayback.
            requestWidevineSettings(currentItem.url, serviceBaseUrl, new ServiceCallback() {

                @Override
                public void onServiceEvent(Object data) {
                    onRequestParams((RequestParams) data);
                }

                public void onRequestParams(RequestParams requestParams){
                    startPlayback(requestParams);
                }

            });


            return;
        }

        Logger.info("ObletraPlayerFragment", "Surface already created. Skipping.");
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("ObletraPlayerFragment", "Surface destroyed.");
    }


    /******************************************
     * SeekListener implementation
     ******************************************/

    @Override
    public void onProgressOffset(int offsetSeconds) {
        Logger.verbose("ObletraPlayerFragment", "onProgressOffset() called with: "+ "offset = [" + offsetSeconds + "]");

        // Offsets are forwarded only when the client activity implements PlayerClient; otherwise
        // they are just logged.
        if(clientActivity instanceof PlayerClient) {
            Logger.verbose("ObletraPlayerFragment", "Calling parentActivity onOffsetFired with: "+ "offset = [" + offsetSeconds + "]");
            ((PlayerClient)clientActivity).onOffsetFired(offsetSeconds);
        }

    }


    public void closePlayer() {
        // Stops the current view, clears the static created flag and pops the back-stack entry
        // that openFragment added.
        releasePlayerView();
        fragmentCreated = false;

        FragmentManager fragmentManager = clientActivity.getFragmentManager();
        fragmentManager.popBackStack();
    }


    /**
     * Set by play and not cleared in this class, so isPlayRequested stays true after the first
     * play call.
     */
    private boolean playRequested;

    boolean isPlayRequested() {
        return playRequested;
    }


    public void setControlsEnabled(boolean enabled) {
        // Only stored: it takes effect the next time configurePlayerView runs, that is, on the
        // next view activation.
        this.immersiveMode = enabled;
    }


    public void setPlaybackEnabled(boolean enabled) {
        this.playbackEnabled = enabled;
    }


    public boolean isPlaybackEnabled() {
        return this.playbackEnabled;
    }


    public Activity getClientActivity() {
        return clientActivity;
    }

    public void play(Uri uri) {
        Logger.debug("ObletraPlayerFragment", "Obletra play() called with: compositeUrl = [" + uri + "]");

        // Only the first play call per fragment instance proceeds, because playStarted is not
        // cleared in this class.
        if (playStarted) {
            Logger.warn("ObletraPlayerFragment", "Ignoring duplicate play() call." );
            return;
        }

        // Mark play as started.
        playStarted = true;

        // Reset the fragment state in case it has dangling references from a previous playback.
        resetState();

        // Mark the latest play request.
        this.playRequested = true;

        // Capture the composite Url
        this.compositeUri = uri;

        // Init Settings from the compositeUrl.
        initSettingsFromUri();

        // Make sure everything is in order.
        if ( settings == null ) {
            // settings is null only for a null uri, so nothing is queued or opened in that case.
            return;
        }

        // The subtitle manager receives the window manager before any subtitle can start.
        subtitleManager.windowManager = clientActivity.getWindowManager();

        // Build the playlist.
        if(playlist == null || playlist.isEmpty()) {
            // A non-empty playlist is kept as is; otherwise one is built from the uri, bumpers
            // first.
            if (compositeUri == null) {
                initSettings(contentUrl, widevineSettingsUrl, portal, drmType, filmId);
                queueUrl(contentUrl);
            } else {
                buildPlaylist();
            }
        }

        // Then use the config data we derived from the compositeUrl and activate it.
        openFragment();

        // If onResume has already run, playback starts here; otherwise onResume calls playNext
        // once the fragment resumes.
        if (resumed) {
            playNext();
        }

    }


    // Triggered when an error occurs during video playback.
    @Override
    public void onPlayerError(DrmFailure error) {
        Logger.error("ObletraPlayerFragment", "onWidevineError Called: " + error.toString());
        widevineErrors.add(error);
        // The first error schedules a single report 2000 ms later. Errors arriving within that
        // window are added to the same batch; the report takes it and opens the next one.
        if(!widevineErrorPending) {
            widevineErrorPending = true;

            // We wait a couple of seconds here just to see if we get any additional errors
            // before we report them. All collected errors are then reported to the caller together,
            // on the main thread: DRM errors arrive on the DRM engine's event thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String totalMessage = "";

                    boolean automaticallyRetry = false;
                    // The flag is cleared and the list swapped before reporting, so errors
                    // arriving during the report start a new batch with its own delay.
                    widevineErrorPending = false;
                    ArrayList<DrmFailure> filteredErrors = filterErrors(widevineErrors);
                    widevineErrors = new ArrayList<DrmFailure>();

                    // ableToRetry stays null unless some error has code 44, in which case it
                    // becomes false; null is passed to the client unchanged.
                    Boolean ableToRetry = null;
                    for(DrmFailure err : filteredErrors) {
                        totalMessage += err.toString() + System.getProperty("line.separator");

                        // Indicate that playback should be retried for these errors.
                        if( (err.errorCode == 8 && err.event.getType() == DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED) || (err.errorCode == 8 && err.event.getType() == DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED) ) {
                            automaticallyRetry = true;
                        }

                        if (err.errorCode == 44) {
                            ableToRetry = false;
                        }
                    }

                    onErrorMessage ( totalMessage, automaticallyRetry, ableToRetry );
                }
            }, 2000L);
        }
    }


    @Override
    public void onSubtitle(String url) {
        Logger.info("ObletraPlayerFragment", "ObletraPlayerFragment changeSubtitles called");
        // Any running subtitles are stopped first, so only one subtitle track is shown at a time.
        onSubtitleCleared();
        subtitleManager.start(overlayController, captionViews, url);
        subtitlesActive = true;
    }

    @Override
    public void onErrorMessage(String errorMessage, boolean automaticallyRetry, Boolean ableToRetry) {
        Logger.error("ObletraPlayerFragment", "onError Called msg: " + errorMessage + " automaticallyRetry: " + automaticallyRetry + " ableToRetry: " + ableToRetry);
        // Errors reach the user only through a PlayerClient activity; other activities just get
        // the log line.
        if(clientActivity instanceof PlayerClient) {
            ((PlayerClient)clientActivity).onError(errorMessage, automaticallyRetry, ableToRetry);
        }
    }

    @Override
    public void onSubtitleCleared() {
        Logger.info("ObletraPlayerFragment", "ObletraPlayerFragment stopSubtitles called");
        // stop is called only after a start, and the flag is reset either way.
        if(subtitlesActive) {
            subtitleManager.stop();
        }
        subtitlesActive = false;
    }


    public void showWidevineNotSupported() {
        Logger.error("ObletraPlayerFragment", "Playback of protected content is not supported on this device.");
        // The dialog cannot be dismissed by back or outside taps; its only button closes the
        // client activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(clientActivity);
        builder.setMessage(R.string.widevineNotSupported);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.widevineNotSupportedConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                clientActivity.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * CompletionListener implementation
     */
    @Override
    public void onCompletion() {
        Logger.info("ObletraPlayerFragment", "onCompletion Called");

        // Clearing surfaceReady makes the next view's surfaceCreated load the next item.
        surfaceReady = false;

        // An empty queue closes the fragment; otherwise the next bumper or the feature is
        // activated.
        if (isPlaylistEmpty()) {
            closePlayer();
        } else {
            playNext();
        }

        if (completionListener != null) {
            completionListener.onCompletion();
        }
    }

    private void releasePlayerView(){
        // Only stops playback; the view is not hidden or removed here.
        if(playerView != null) {
            playerView.stop();
        }
    }

    public CaptionView[] getCaptionViews() {
        // Looks the views up on first use, which needs the fragment's view to exist.
        if (captionViews == null) {
            initCaptionViews();
        }
        return captionViews;
    }

    private void sendDiagnostics() {
        LogStorage logStorage = new FileLogStorage();

        // Old logs are purged before the current buffer is saved, and the buffer is then cleared
        // so the next save does not repeat these entries.
        logStorage.purgeLogs(9, getActivity());
        logStorage.saveLog(Logger.getLogContents(), getActivity());

        // Now that the logs have been consumed, we clear the log cache to save some
        // memory.
        Logger.clear();
    }

    private boolean isDiagnosticsEnabled() {
        // The "diagnostics" preference defaults to false, so logs are saved only when it is
        // explicitly on.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getClientActivity().getApplicationContext());
        return preferences.getBoolean("diagnostics", false);
    }


}

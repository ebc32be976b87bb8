/*
 * Plays content named by the URI in the launching intent. onCreate either shows a blocking alert
 * when no URI is given, finishes, or calls setupPlayer at once. When the URI has both contentId
 * and serviceBaseUrl, it instead posts device and DRM details to a playback-details service. That
 * reply comes back in onServiceEvent, which rebuilds the URI on the reply's content URL and then
 * calls setupPlayer. Player errors arrive in onError, which relaunches the same intent while a
 * retry count kept in an intent extra is under the limit, and otherwise opens a one-time prompt to
 * retry or leave.
 */
package com.Obletra.ObletraMediaPlayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Obletra.ObletraMediaPlayer.Models.ContentDeviceDetails;
import com.Obletra.ObletraMediaPlayer.Models.ContentPlaybackDetails;
import com.Obletra.ObletraMediaPlayer.Models.DeviceInfo;
import com.Obletra.ObletraMediaPlayer.Services.PlaybackDetailsService;
import com.Obletra.VideoPlayer.util.DrmUtilities;
import com.Obletra.VideoPlayer.service.ServiceCallback;
import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.PlayerClient;
import com.Obletra.VideoPlayer.PlayerFragment;
import com.google.gson.FieldNamingPolicy;

import java.lang.reflect.Field;
import java.util.Locale;

/*************************** Player Activity **********************************
 * <p/>
 * MovieActivity provides a user interface to the player.
 *****************************************************************************/
public class MovieActivity extends AppCompatActivity implements ServiceCallback<ContentPlaybackDetails>, PlayerClient {
    private static final String TAG = "MovieActivity";
    /**
     * Set true on every onCreate path except the launch-from-web alert.
     */
    boolean launchedFromWebsite = false;
    /**
     * When true (debug builds), onCreate skips the launch-from-web alert even with no request URI.
     */
    boolean _debug = BuildConfig.DEBUG;
    /**
     * Holds the alert from showAlert; while it is non-null, onPause finishes the activity.
     */
    AlertDialog _alertDlg;
    /**
     * Starts as the intent's data and may be replaced in onServiceEvent before setupPlayer hands
     * it to the player.
     */
    private Uri _requestUri;
    /**
     * Created lazily in setupPlayer and reused on later calls.
     */
    private PlayerFragment _playerFragment;
    /**
     * Assigned only when the URI carries a non-empty title parameter, so otherwise addTitle
     * receives whatever value was already here.
     */
    private String _title;
    /**
     * Set when the restart prompt is first shown and never cleared, so later errors in the same
     * instance open no second prompt.
     */
    boolean _promptForRestartOpened = false;

    /**
     * Sets the title on the action bar that onCreate hid, makes the bar transparent and shows it
     * again.
     */
    private void addTitle(String title) {
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(title);
        // Make the action bar background transparent
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));

        // Only touchscreens should respond to tap navigation
        if (isDeviceTouchScreen()) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ab.show();
    }

    /**
     * Clearing the field matters as well as cancelling, because onPause decides whether to finish
     * by testing it for null.
     */
    private void closeAlertDialog() {
        if (_alertDlg != null) {
            _alertDlg.cancel();
            _alertDlg = null;
        }
    }

    private void disableCompanyLogo() {
        ImageView iv = (ImageView) this.findViewById(R.id.company_logo);
        if (iv != null) {
            iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the body for the playback-details call: the content id, the DRM types this device
     * supports, and platform "Android" with the SDK level as text (e.g. 29 becomes "29"),
     * manufacturer and model.
     */
    private ContentDeviceDetails getContentDeviceDetails(int contentId) {
        ContentDeviceDetails details = new ContentDeviceDetails();
        details.setContentId(contentId);
        details.setSupportedDrms(DrmUtilities.getSupportedDrmTypes(this));
        details.setDeviceInfo(new DeviceInfo("Android", Integer.toString(Build.VERSION.SDK_INT),
                Build.MANUFACTURER, Build.MODEL));

        return details;
    }

    /**
     * An explicit showRetry always wins. With null, the message text decides: null with "... Error
     * Code 614" gives false, null with "timeout" gives true, and false gives false whatever the
     * message.
     */
    private boolean getShowRetryOption(Boolean showRetry, String msg) {

        // If we have an error code that indicates that the operation cannot be recovered from we
        // shouldn't display the retry option.
        //
        // Unrecoverable error codes:
        //   514
        //   614
        if (showRetry != null) {
            return showRetry;
        } else if (msg.contains("Error Code 514") || msg.contains("Error Code 614")) {
            return false;
        }

        return true;
    }

    private boolean isDeviceTouchScreen() {
        // Any value other than TOUCHSCREEN_NOTOUCH, including TOUCHSCREEN_UNDEFINED, counts as a
        // touchscreen.
        return this.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
    }

    private void setStatusMessage(String message) {
        TextView statusMessageTextView = (TextView) this.findViewById(R.id.statusMessageTextView);
        if (statusMessageTextView != null) {
            statusMessageTextView.setText(message);
        }
    }

    private void setupPlayer() {
        if (_playerFragment == null) {
            _playerFragment = PlayerFragment.newInstance(this);
            // Ensure that the controls are enabled.
            _playerFragment.setControlsEnabled(true);
        }

        // Runs on every call, whether the fragment was just created or reused, always before play
        // receives the URI.
        _playerFragment.setPlaybackEnabled(false);

        _playerFragment.play(_requestUri);

        if (!TextUtils.isEmpty(_requestUri.getQueryParameter("title"))) {
            _title = _requestUri.getQueryParameter("title");
        }

        // Lowercasing with Locale.US keeps the comparison independent of the device locale, so
        // "FALSE" or "False" hide the logo; any other value or no parameter leaves it shown.
        if (!TextUtils.isEmpty(_requestUri.getQueryParameter("displayAppSplashLogo"))
                && TextUtils.equals(_requestUri.getQueryParameter("displayAppSplashLogo").toLowerCase(Locale.US), "false")) {
            disableCompanyLogo();
        }

        addTitle(_title);
    }

    /**
     * The dialog cannot be cancelled with back or outside taps; only its OK button closes it, and
     * that also finishes the activity.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                MovieActivity.this.finish();
            }
        });

        // Kept in the field so closeAlertDialog and onPause can find it.
        _alertDlg = builder.create();
        _alertDlg.show();


    }

    // =============================================
    // PlayerClient Callbacks
    // =============================================
    @Override
    public void onClose() {
        Logger.debug(TAG, "MovieActivity onClose");
        finish();
    }

    // =============================================
    // Android State Callbacks
    // =============================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "MovieActivity onCreate");

        super.onCreate(savedInstanceState);
        // The layout is set here and again in each branch below.
        setContentView(R.layout.movie_activity);

        // Hide the support action bar
        getSupportActionBar().hide();


        // Force the overflow menu to be available even on devices with a hardware menu key
        try {
            // Reflection on ViewConfiguration's private static sHasPermanentMenuKey. Setting it to
            // false makes the framework report no hardware menu key, so an overflow button is
            // shown. The instance argument is ignored because the field is static. Any failure,
            // such as the field being absent, is swallowed and the default stays.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // Drops any launch alert still recorded from earlier in this instance.
        closeAlertDialog();

        // Get the intent that launched this
        Intent intent = getIntent();

        // Get the URI which should have all the information for the request
        _requestUri = intent.getData();

        if (_requestUri != null) {
            Logger.info(TAG, "Incoming intent...");
            Logger.info(TAG, "Request URI: " + _requestUri.toString());
        }

        // Without a request URI the activity has to be launched from the website,
        // unless debugging or the player is already active.
        if ((_requestUri == null) && !_debug && !PlayerFragment.isCreated()) {
            setContentView(R.layout.movie_activity);
            Logger.warn(TAG, getString(R.string.launch_from_web));
            // The user can only acknowledge; returning here skips all request handling.
            showAlert(getString(R.string.launch_from_web));
            return;
        } else {
            // Reached when a URI is present, or in a debug build, or when a player already exists.
            launchedFromWebsite = true;
            setContentView(R.layout.movie_activity);
            setStatusMessage("Please wait...");

            // Finish here if this activity was launched without a uri but the player is already active.
            if (_requestUri == null && PlayerFragment.isCreated()) {
                // With no URI but a live player there is nothing new to play, so the activity
                // ends.
                finish();
                return;
            }

            // Fetch the playback details first when the required parameters are present.
            if (!TextUtils.isEmpty(_requestUri.getQueryParameter("contentId")) && !TextUtils.isEmpty(_requestUri.getQueryParameter("serviceBaseUrl"))) {
                // contentId must be a decimal integer string for Integer.parseInt.
                ContentDeviceDetails details = getContentDeviceDetails(Integer.parseInt(_requestUri.getQueryParameter("contentId")));
                // Serialized with Gson's UPPER_CAMEL_CASE naming policy, which capitalizes the
                // first letter of each field name in the output.
                String postData = details.toString(FieldNamingPolicy.UPPER_CAMEL_CASE);
                // The fixed service path is appended to the base as given; base X becomes X +
                // "/services/s3services/mobile/ContentPlaybackDetails".
                String url = _requestUri.getQueryParameter("serviceBaseUrl") + "/services/s3services/mobile/ContentPlaybackDetails";

                // Runs asynchronously with this activity as both context and callback; the parsed
                // result arrives in onServiceEvent, which starts the player.
                new PlaybackDetailsService(this, this).execute(url, postData);
            } else {
                Logger.info(TAG, String.format("Skipping ContentPlaybackDetails service call. Missing required parameters." +
                        " ContentId: %s serviceBaseUrl: %s", _requestUri.getQueryParameter("contentId"), _requestUri.getQueryParameter("serviceBaseUrl")));

                // If either parameter is missing, the original URI is played unchanged.
                setupPlayer();
            }
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG, "MovieActivity onCreateOptionsMenu");

        // Only touchscreens get the overflow menu; true is returned either way.
        if (this.isDeviceTouchScreen()) {
            super.onCreateOptionsMenu(menu);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.overflow, menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "MovieActivity onDestroy");
        super.onDestroy();
    }

    // ============================================
    // PlayerFragment Callbacks
    // ============================================
    @Override
    public void onError(String message, boolean retryable, Boolean showRetry) {
        Logger.error(TAG, "onError called. msg: " + message);

        Intent intent = getIntent();
        // The count lives in the launching intent, so it survives the finish-and-restart cycle
        // below; it defaults to 0.
        int retryCount = intent.getIntExtra("retryCount", 0);


        // Tell the user we'll handle this retry for them.
        if ((++retryCount) < 3 && retryable) {
            intent.putExtra("retryCount", retryCount);
            Logger.info(TAG, "Retrying. Retry count " + retryCount);

            Toast.makeText(this, R.string.retrying, Toast.LENGTH_LONG).show();
            // Restarts with the same intent, now carrying the updated retryCount.
            finish();
            startActivity(intent);
        } else {
            // Error is fatal - prompt the user about their options...
            promptToRestartActivity(message, getShowRetryOption(showRetry, message));
        }
    }

    @Override
    public void onOffsetFired(int offset) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG, "MovieActivity onNewIntent");
        // Relaunch the activity with the new intent.
        super.onNewIntent(intent);

        // Instead of reusing this instance, restarts so onCreate handles the new intent's URI from
        // scratch.
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                Logger.debug(TAG, "Opening preferences...");
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                result = true;
                break;
            // The Up arrow, which addTitle enables only on touchscreens, closes the player.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "MovieActivity onPause");

        // If a dialog exists, close out the activity.
        if (_alertDlg != null) {
            // Leaving while the launch alert is up ends the activity, so it does not come back to
            // a dead screen.
            finish();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "MovieActivity onResume");
        super.onResume();
    }

    @Override
    public void onServiceEvent(ContentPlaybackDetails playbackDetails) {
        if (playbackDetails == null) {
            // Without details, the original request URI is played as-is.
            Logger.debug(TAG, "playbackDetails were returned null. Skipping parse and calling setupPlayer()");
            setupPlayer();
        } else {
            // Grab the query params, still encoded, so a value's own '&' or '=' stays in it
            String query = _requestUri.getEncodedQuery();

            // Extract the URI from the ContentPlaybackDetails contentUrl.
            Uri contentUri = Uri.parse(playbackDetails.getContentUrl());

            // Rebuild requestUri with the content URL's authority and path
            Uri.Builder builder = new Uri.Builder()
                    .scheme(_requestUri.getScheme())
                    .encodedAuthority(contentUri.getEncodedAuthority())
                    .path(contentUri.getPath())
                    .fragment(_requestUri.getFragment());

            // Copy the original query params
            String[] queryParams = query.split("&");
            // Each raw pair is split once on '=', so the value may keep its own '='; a pair
            // without '=' gets "". For example, "title=A%26B&x" becomes title → "A&B" and x → "".
            // Keys and values are decoded here because appendQueryParameter encodes them again.
            for (String queryParam : queryParams) {
                String[] queryParamArray = queryParam.split("=", 2);
                String queryValue = queryParamArray.length >= 2 ? Uri.decode(queryParamArray[1]) : "";
                builder.appendQueryParameter(Uri.decode(queryParamArray[0]), queryValue);
            }

            // Append the drmType(if provided) to query string
            if (!TextUtils.isEmpty(playbackDetails.getDrmType())) {
                // Service-supplied fields are appended after all copied parameters.
                builder.appendQueryParameter("drmType", playbackDetails.getDrmType());
            }

            // Append the productNumber(filmId) to the query string(if provided)
            if (!TextUtils.isEmpty(playbackDetails.getProductNumber())) {
                builder.appendQueryParameter("filmId", playbackDetails.getProductNumber());
            }

            // Rebuild the request Uri
            _requestUri = builder.build();
            // Both outcomes of the service call end in setupPlayer, here with the rebuilt URI.
            setupPlayer();
        }
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "MovieActivity onStart");
        super.onStart();
    }

    // ==============================
    // HELPERS
    // ==============================
    public void promptToRestartActivity(String errMsg, boolean canRetry) {

        // Prevents the prompt from being opened more than once.
        if (!_promptForRestartOpened) {

            // Set before the dialog is built, so a second error arriving meanwhile is ignored.
            _promptForRestartOpened = true;

            // Captured so the anonymous click listeners can finish or restart this activity.
            final MovieActivity activity = this;
            String msg = errMsg;

            if (canRetry) {
                msg = String.format("%s\n\nWould you like to retry?", errMsg);
            }

            AlertDialog.Builder onErrBuilder = new AlertDialog.Builder(activity);
            onErrBuilder.setTitle(R.string.on_error_title);
            onErrBuilder.setMessage(msg);
            // Unlike showAlert's dialog, this one can be dismissed with back, which leaves the
            // activity open.
            onErrBuilder.setCancelable(true);

            if (canRetry) {
                onErrBuilder.setPositiveButton(R.string.on_error_retry_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                        // Relaunches with getIntent(), whose retryCount extra still holds the last
                        // stored value (e.g. 2 after two automatic relaunches), so the next
                        // retryable failure goes straight to this prompt again.
                        activity.startActivity(activity.getIntent());
                    }
                });

                onErrBuilder.setNegativeButton(R.string.on_error_retry_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                    }
                });
            } else {
                // With no retry offered, the only button acknowledges the error and closes the
                // player.
                onErrBuilder.setPositiveButton(R.string.on_error_alert_acknowledge, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                    }
                });
            }

            AlertDialog showDlg = onErrBuilder.create();
            showDlg.show();
        }
    }
}

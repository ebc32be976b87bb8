/*
 * Runs a remote-control overlay for the video player that reacts to key events: it shows and fades
 * out the controls panel, wires a seek bar and caption, audio-language and volume buttons, and
 * scans forward or backward by repeated seeks. Child views forward their keys through KeyForwarder
 * into dispatchKeyEvent, which shows the controls and maps media keys to speed and play/pause
 * changes. The shared fields playSpeed and playing drive SpeedUpdater, which reposts itself every
 * 100 ms on updateHandler while the panel is visible, while hideHandler holds at most one pending
 * fade-out. Both loops are cancelled when the view is detached.
 */
package com.Obletra.VideoPlayer.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Obletra.VideoPlayer.MediaPlayerWrapper;
import com.Obletra.VideoPlayer.R;
import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.PlayerFragment;
import com.Obletra.VideoPlayer.DeviceUtils;

import java.util.concurrent.TimeUnit;

public class RemoteControlView extends FrameLayout
{
    private final MediaPlayerWrapper player;
    private final Context context;

    private final ViewGroup rootView;
    private final SeekBar progressBar;
    private final ImageButton captionButton;
    private final ImageButton audioButton;
    private final ImageButton volumeButton;
    private final RelativeLayout controlsLayout;

    /**
     * Fixed at construction; the volume button is also shown only when the device counts as a TV.
     */
    private boolean volumeEnabled;

    /**
     * Reachable values are 1 (normal) and 2..4 or -2..-4 (scan steps), since only speedUp,
     * speedDown and the reset paths assign it.
     */
    private int playSpeed = 1;
    /**
     * Starts true, so the first play/pause toggle pauses the player.
     */
    private boolean playing = true;

    private Runnable speedUpdater;
    /**
     * Runs the SpeedUpdater loop; cleared before each restart so only one loop is queued.
     */
    private Handler updateHandler = new Handler();
    /**
     * Holds the pending auto-hide; each scheduler clears it first, so a new delay replaces the old
     * one.
     */
    private Handler hideHandler = new Handler();

    /**
     * Constructs player controls
     *
     * @param context  Context
     * @param layout   Controls layout
     * @param player   Player
     * @param volumeEnabled Whether the volume button may be shown
     */
    public RemoteControlView(Context context, View layout, MediaPlayerWrapper player, boolean volumeEnabled)
    {
        super(context);

        this.context = context;
        this.rootView = (ViewGroup)layout;
        this.player = player;
        this.volumeEnabled = volumeEnabled;

        this.controlsLayout = (RelativeLayout)layout.findViewById(R.id.remoteControlControls);
        this.progressBar = (SeekBar)rootView.findViewById(R.id.progressBar);
        this.captionButton = (ImageButton)rootView.findViewById(R.id.closed_caption);
        this.audioButton = (ImageButton)rootView.findViewById(R.id.audio_language);
        this.volumeButton = (ImageButton)rootView.findViewById(R.id.volume_control);

        this.speedUpdater = new SpeedUpdater();

        setupViews();
    }

    /**
     * Computes the target position of one 100 ms scan step. Steps 2, 3 and 4 use units 10, 20 and
     * 40, scaled by 24000 / timeBaseOfFastSpeed (integer division). With base 100 that factor is
     * 240, so speed 2 moves 20 * 240 = 4800 ms, 3 moves 14400 ms, 4 moves 38400 ms, and -2 moves
     * back 4800 ms.
     */
    private int computeSeekPosition(int currentTime, int timeBaseOfFastSpeed, int fastSpeed)
    {
        final int speed;

        if (fastSpeed == -1) {
            speed = -1;
        }
        else {

            final int speedUnit;

            if (Math.abs(fastSpeed) == 2) {
                speedUnit = 10;
            }
            else if (Math.abs(fastSpeed) == 3) {
                speedUnit = 20;
            }
            else if (Math.abs(fastSpeed) == 4) {
                speedUnit = 40;
            }
            else {
                speedUnit = 1;
            }

            speed = fastSpeed * speedUnit;
        }

        int timeBase = 24000;
        currentTime =  currentTime + (speed * (timeBase / timeBaseOfFastSpeed));

        return currentTime;
    }

    private void updateProgressView(int time, int duration, SeekBar progressBar, TextView positionText) {
        positionText.setText(String.format("%s / %s", formatTime(time), formatTime(duration)));
        // Max is set before progress because the SeekBar clamps progress to the current max; a
        // longer duration set afterwards would leave progress cut short.
        progressBar.setMax(duration);
        progressBar.setProgress(time);
    }

    /**
     * Splits milliseconds by integer division; 3725000 gives "1:02:05", and 65000 gives "01:05"
     * because the hours part is dropped when zero.
     */
    private String formatTime(int millis) {
        int seconds = (millis / 1000) % 60;
        int minutes = (millis / 1000 / 60) % 60;
        int hours = (millis / 1000 / 60 / 60);

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Setup video/audio controls
     */
    private void setupViews()
    {
        //Start off with controls invisible
        controlsLayout.setVisibility(GONE);

        // Listeners are attached while the panel is still GONE; nothing runs until showControls
        // makes it visible.
        setupKeyListener();
        setupSeekBar();
        setupCaptionButton();
        setupAudioButton();
        setupVolumeButton();
    }

    private void setupKeyListener()
    {
        //Forward key presses on the controls to this view
        controlsLayout.setOnKeyListener(new KeyForwarder());
    }

    /**
     * Setup seek bar
     */
    private void setupSeekBar()
    {
        progressBar.setOnKeyListener(new KeyForwarder());
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Pausing and clearing both handlers stops the refresh loop from overwriting the thumb
            // and stops auto-hide while the user drags.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (RemoteControlView.this.player != null) {
                    RemoteControlView.this.player.pause();
                    RemoteControlView.this.playing = false;
                }
                RemoteControlView.this.updateHandler.removeCallbacksAndMessages(null);
                RemoteControlView.this.hideHandler.removeCallbacksAndMessages(null);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes seek; setProgress calls from updateProgressView arrive with
                // fromUser false, so the refresh loop does not seek itself.
                if (fromUser) {
                    Logger.debug("RemoteControls", String.format("seek bar progress %d", progress));
                    RemoteControlView.this.player.seekTo(progress);
                    RemoteControlView.this.player.start();
                    RemoteControlView.this.playSpeed = 1;
                    RemoteControlView.this.playing = true;
                    // Restarts the refresh loop that onStartTrackingTouch cancelled, which in turn
                    // schedules the auto-hide again.
                    RemoteControlView.this.refreshProgress();
                }
            }
        });

        progressBar.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean gainFocus)
            {
                Logger.debug("RemoteControls", String.format("seek bar focus %s", gainFocus));
            }

        });
    }

    private void setupCaptionButton()
    {
        if (ControlAvailability.isCaptionUnavailable(player)) {
            // INVISIBLE alone keeps the button's space, so width and left margin are zeroed to
            // collapse the gap in the row; the cast assumes the parent supplies margin layout
            // params.
            captionButton.setVisibility(INVISIBLE);
            captionButton.getLayoutParams().width = 0;
            ((MarginLayoutParams)captionButton.getLayoutParams()).leftMargin = 0;
        }
        else {
            if (player.getSubtitleIcon() != null)
                captionButton.setImageDrawable(player.getSubtitleIcon());

            captionButton.setOnKeyListener(new KeyForwarder());
            captionButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Logger.debug("RemoteControls", "Remote Controls closed caption OnClick called");
                    RemoteControlView.this.player.showSubtitleDialog();
                    // The dialog is shown without pausing, so playback is recorded as still
                    // running.
                    RemoteControlView.this.playing = true;
                }
            });
        }
    }

    private void setupAudioButton()
    {
        if (ControlAvailability.isAudioLanguageUnavailable(player)) {
            // Collapsed the same way as the caption button so the remaining buttons close up.
            audioButton.setVisibility(INVISIBLE);
            audioButton.getLayoutParams().width = 0;
            ((MarginLayoutParams)audioButton.getLayoutParams()).leftMargin = 0;
        }
        else {
            if (player.getSettingsIcon() != null)
                audioButton.setImageDrawable(player.getSettingsIcon());

            audioButton.setOnKeyListener(new KeyForwarder());
            audioButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Logger.debug("RemoteControls", "Remote Controls audio language OnClick called");
                    RemoteControlView.this.player.showAudioDialog();
                    RemoteControlView.this.playing = true;
                }
            });
        }
    }


    private void setupVolumeButton()
    {
        // The context must be an Activity; since this runs from the constructor, any other context
        // fails when the view is built.
        final Activity activity = (Activity)context;
        if (volumeEnabled && DeviceUtils.isTv(this)) {
            if (player != null && player.getVolumeThumbnail() != null)
                volumeButton.setImageDrawable(player.getVolumeThumbnail());
            volumeButton.setOnKeyListener(new KeyForwarder());

            volumeButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Logger.debug("RemoteControls", "Remote Controls volume OnClick called");
                    AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                    // ADJUST_SAME with FLAG_SHOW_UI only brings up the system volume panel; the
                    // volume level itself is left for the user to change there.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
            });

        }
        else {
            volumeButton.setVisibility(INVISIBLE);
            volumeButton.getLayoutParams().width = 0;
            ((MarginLayoutParams)volumeButton.getLayoutParams()).leftMargin = 0;
        }
    }


    /**
     * Kick the refresh progress loop
     */
    private void refreshProgress()
    {
        // Dropping queued runs first keeps a single loop alive when this is called while the loop
        // is already posted.
        updateHandler.removeCallbacksAndMessages(null);
        speedUpdater.run();
    }

    /**
     * Toggle playing/paused
     */
    public void togglePlayPause()
    {
        showControls();
        // A scan counts as playing, so toggling during fast forward or rewind resumes normal
        // playback instead of pausing.
        if (playing && playSpeed == 1)
        {
            player.pause();
            playing = false;
        } else
        {
            player.start();
            playing = true;
            playSpeed = 1;
        }
        refreshProgress();
    }

    public void hideAfterDelay(int seconds) {

        hideHandler.removeCallbacksAndMessages(null);
        hideHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The check avoids replaying the fade-out when the panel is already gone, for
                // example after Back.
                if (controlsLayout.getVisibility() != GONE) {
                    Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                    controlsLayout.setAnimation(anim);
                    controlsLayout.setVisibility(GONE);
                    // Clearing focus takes the seek bar's focus away once the panel is hidden.
                    controlsLayout.clearFocus();
                }
            }
        }, TimeUnit.SECONDS.toMillis(seconds));
    }

    public void showControls() {

        // Only a hidden panel is animated in and restarts the loop; SpeedUpdater stops itself
        // while the panel is not visible, so showing it must start the loop again.
        if (controlsLayout.getVisibility() != VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context , android.R.anim.fade_in);
            controlsLayout.setAnimation(anim);
            controlsLayout.setVisibility(VISIBLE);
            progressBar.requestFocus();
            speedUpdater.run();
        }
    }

    public void hideControls() {
        // A zero delay still goes through the handler, so the fade-out happens on a later message
        // turn, not inside this call.
        hideAfterDelay(0);
    }

    /**
     * Increment the play speed to fast forward
     */
    public void speedUp()
    {
        playing = true;
        hideHandler.removeCallbacksAndMessages(null);
        // Forward steps cycle 1 → 2 → 3 → 4 → 2; any rewind value jumps straight back to 1.
        if (playSpeed >= 4)
            playSpeed = 2;
        else if (playSpeed < 4 && playSpeed > 0)
            playSpeed++;
        else if (playSpeed <= 0)
            playSpeed = 1;
        refreshProgress();
    }

    /**
     * Decrement the play speed to reverse play
     */
    public void speedDown()
    {
        playing = true;
        hideHandler.removeCallbacksAndMessages(null);
        // Rewind steps go 1 → -2 → -3 → -4 → -2; pressing it while fast forwarding (2..4) returns
        // to normal speed 1 first.
        if (playSpeed > -4 && playSpeed < 0)
            playSpeed--;
        else if (playSpeed >= 0 && playSpeed != 1)
            playSpeed = 1;
        else
            playSpeed = -2;
        refreshProgress();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Logger.debug("RemoteControls", String.format("Remote Controls dispatchKeyEvent called with action %s and keycode %s", event.getAction(), event.getKeyCode()));

        boolean result = true;
        int keyCode = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Any key press cancels a pending hide and shows the panel, so the controls stay up
            // while the user is pressing keys.
            hideHandler.removeCallbacksAndMessages(null);
            showControls();

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Logger.debug("RemoteControls", "Remote Controls - Media next");
                    speedUp();
                    return result;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Logger.debug("RemoteControls", "Remote Controls - Media previous");
                    speedDown();
                    return result;

                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_PROG_RED:
                    Logger.debug("RemoteControls", "Remote Controls - Home");
                    // Action on pressing "Home"
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Relies on the static PlayerFragment.instance being set; the home launcher is
                    // started before the player is closed.
                    PlayerFragment.instance.startActivity(intent);
                    PlayerFragment.instance.closePlayer();
                    return result;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    Logger.debug("RemoteControls", String.format("Is Android TV: %s", DeviceUtils.isAndroidTv(context)));
                    // Enter leaves any scan but does not return, so the event still reaches super
                    // and the focused button can handle its own press.
                    if (playSpeed != 1) {
                        playSpeed = 1;
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Logger.debug("RemoteControls", "Remote Controls - Pause Play");
                    togglePlayPause();
                    return result;
            }
        }

        // Back is always consumed here (result stays true); its down event has already shown the
        // panel above, and the up event hides it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back hides the controls
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Logger.debug("RemoteControls", "Remote Controls - Back");
                hideControls();
            }
        } else {
            Logger.debug("RemoteControls", String.format("Remote Controls super.dispatchKeyEvent called with action %s and keycode %s", event.getAction(), event.getKeyCode()));
            // Any key not handled above, including all key-up events except Back, is passed to the
            // standard FrameLayout dispatch.
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    public int getPlaySpeed()
    {
        // Returns the current step: 1 for normal playback, 2..4 forward, -2..-4 rewind.
        return playSpeed;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the 100 ms loop and any pending fade-out so neither touches the player or views
        // after detach.
        updateHandler.removeCallbacksAndMessages(null);
        hideHandler.removeCallbacksAndMessages(null);
    }


    // *********** INNER CLASSES ************/

    /**
     * Forwards key events to this remote control view
     */
    private class KeyForwarder implements OnKeyListener
    {
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            // The child's own key handling runs only if this returns false, so keys consumed here
            // never reach the button itself.
            return dispatchKeyEvent(event);
        }
    }

    /**
     * Runnable that updates the progress bar/text as the stream plays
     */
    private class SpeedUpdater implements Runnable
    {

        public void run()
        {
            // The views are looked up again on each run, ten times per second while the panel is
            // visible.
            final TextView speed = (TextView) rootView.findViewById(R.id.speed);
            final TextView currentPosition = (TextView) rootView.findViewById(R.id.currentPosition);

            Logger.verbose("RemoteControls", "adjustPlaySpeed run() with playSpeed " + playSpeed);
            if (playSpeed == 1)
            {
                speed.setText("");
            } else if (playSpeed > 0)
            {
                speed.setText(String.format("%s: %dx", context.getString(R.string.fast_forwarding), playSpeed));
            } else if (playSpeed < 0)
            {
                speed.setText(String.format("%s: %dx", context.getString(R.string.rewinding), playSpeed));
            }
            // Scanning is done by reading the current position and seeking to a computed one on
            // every tick, not by changing the player's rate.
            int time = player.getCurrentPosition();

            if (playSpeed != 1)
            {
                time = RemoteControlView.this.computeSeekPosition(time, 100, playSpeed);
                player.seekTo(time);
                // No auto-hide is scheduled while scanning, so the panel stays visible during fast
                // forward or rewind.
                updateProgressView(time, player.getDuration(), progressBar, currentPosition);
            }
            else
            {
                updateProgressView(time,
                        player.getDuration(),
                        progressBar, currentPosition);

                // Posted Runnables travel as messages with what 0, so this finds a pending hide
                // and keeps the 5 second timer from restarting on every tick.
                if (!hideHandler.hasMessages(0))
                    hideAfterDelay(5);
            }

            // Update every 1/10 of a second until UI goes away
            // return if the UI went away
            if (controlsLayout.getVisibility() != VISIBLE) return;

            // Since the loop ends once the panel is hidden, hiding the controls also halts an
            // active scan while playSpeed keeps its value.
            updateHandler.postDelayed(RemoteControlView.this.speedUpdater, 100L);
        }
    }
}

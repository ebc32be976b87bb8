/*
 * Drives the feature player with key and touch events against the stub service: on-screen remote
 * controls, play/pause, stepping fast-forward and rewind speeds, volume and audio focus, back, and
 * touch toggling of the control bars. playAt starts the link, waits for loading and seeks; press
 * sends a down then an up event through the activity. Private control fields are read by name with
 * ReflectionHelpers, so renaming them in the player breaks these tests.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Obletra.VideoPlayer.BasePlayer;
import com.Obletra.VideoPlayer.MediaControls;
import com.Obletra.VideoPlayer.MediaPlayerWrapper;
import com.Obletra.VideoPlayer.PlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

    private static final int FEATURE = R.id.ObletraMediaPlayerView1;
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Set by playAt; press and the string lookups need it.
     */
    private MovieActivity activity;

    /**
     * The query follows title=Feature, so a non-empty one starts with "&"; 1500 ms lets loading
     * finish and 300 ms lets the seek land.
     */
    private void playAt(String query, int millis) {
        activity = run.start(run.link("feature.mp4", "title=Feature" + query));
        Device.runFor(1500);
        run.wrapper(FEATURE).seekTo(millis);
        Device.runFor(300);
    }

    /**
     * Sends a full press, key down then key up, through the activity's dispatch.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Controls live in the view of the static PlayerFragment.instance.
     */
    private View find(int id) {
        return PlayerFragment.instance.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private int position() {
        return run.mediaPlayer(FEATURE).getCurrentPosition();
    }

    @Test
    public void dpadShowsTheRemoteControlsAndPlayPauseToggles() {
        playAt("", 42000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        Device.runFor(100);

        assertEquals(View.VISIBLE, find(R.id.remoteControlControls).getVisibility());
        // Position over duration in mm:ss; the default stub feature is 600000 ms, shown as 10:00.
        assertEquals("00:42 / 10:00", text(R.id.currentPosition));
        // The seek bar works in milliseconds: max 600000, progress 42000 here.
        assertEquals(600000, ((SeekBar) find(R.id.progressBar)).getMax());
        assertEquals(42, ((SeekBar) find(R.id.progressBar)).getProgress() / 1000);

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(run.mediaPlayer(FEATURE).isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(run.mediaPlayer(FEATURE).isPlaying());
        // After 5500 ms with no key the controls hide again.
        Device.runFor(5500);
        assertEquals(View.GONE, find(R.id.remoteControlControls).getVisibility());
    }

    @Test
    public void mediaNextAndPreviousStepTheSpeedAndSeekEvery100Milliseconds() {
        playAt("", 60000);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        Device.runFor(1000);
        assertEquals(activity.getString(R.string.fast_forwarding) + ": 2x", text(R.id.speed));
        // A step of 2 x 10 x 240 ms every 100 ms, beside the second played.
        int advanced = position() / 1000 - 60;
        // Ten steps of 4800 ms in the second give about 48 s, plus about 1 s of play; the 45 to 80
        // range allows for scheduling.
        assertTrue(String.valueOf(advanced), advanced >= 45 && advanced <= 80);

        // Each further press steps 3x, 4x, then wraps to 2x.
        String[] expected = {"3x", "4x", "2x"};
        for (String speed : expected) {
            press(KeyEvent.KEYCODE_MEDIA_NEXT);
            assertEquals(activity.getString(R.string.fast_forwarding) + ": " + speed, text(R.id.speed));
        }
        // PREVIOUS while fast-forwarding stops it and clears the label; further presses step -2x,
        // -3x, -4x and wrap to -2x.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("", text(R.id.speed));
        for (String speed : new String[] {"-2x", "-3x", "-4x", "-2x"}) {
            press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            assertEquals(activity.getString(R.string.rewinding) + ": " + speed, text(R.id.speed));
        }
        // PLAY_PAUSE stops rewinding and clears the label.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("", text(R.id.speed));

        SeekBar seekBar = (SeekBar) find(R.id.progressBar);
        // A user change of the bar to 300000 seeks to 300 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300000, true);
        Device.runFor(300);
        assertEquals(300, position() / 1000, 1);
    }

    @Test
    public void pastAnHourTheTimeShowsHours() {
        // Feature two hours long; 3725000 ms is 1 h 2 min 5 s, so both times are shown with hours.
        AppRun.mediaLengths(0, 2 * 3600 * 1000);
        playAt("", 3725000);
        press(KeyEvent.KEYCODE_ENTER);
        Device.runFor(100);
        assertEquals("1:02:05 / 2:00:00", text(R.id.currentPosition));
    }

    @Test
    public void volumeKeysChangeTheMusicVolumeAndBackClosesThePlayerAndTheActivity() {
        playAt("", 1000);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, each key moves one step: up gives 6, two downs give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Another app ducks this one to a fifth of the maximum; only a regain after that restores it.
        AudioManager.OnAudioFocusChangeListener focus = ReflectionHelpers.getField(
                ReflectionHelpers.getField(run.wrapper(FEATURE), "_upperControls"), "audioFocusListener");
        // A gain without a prior duck leaves the volume at 4.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The gain after the duck puts back the 4 set before it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Kept before BACK so the released player can be checked on the same wrapper.
        MediaPlayerWrapper wrapper = run.wrapper(FEATURE);
        press(KeyEvent.KEYCODE_BACK);
        Device.runFor(300);
        assertEquals(null, wrapper.getMediaPlayer());
        assertTrue(activity.isFinishing());
    }

    /**
     * Dispatches only an ACTION_DOWN at (10, 10); one touch is enough to toggle.
     */
    private void touch(int viewId) {
        long now = SystemClock.uptimeMillis();
        run.view(viewId).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /**
     * Reads the named BasePlayer field from the wrapper and returns whether it is showing.
     */
    private static boolean showing(MediaPlayerWrapper wrapper, String controls) {
        return ReflectionHelpers.<BasePlayer>getField(wrapper, controls).isShowing();
    }

    @Test
    public void touchTogglesControllerAndOverlayOnTheFeatureAndOverlayAndLowerBarOnABumper() {
        // Bumper 6000 ms, feature 600000 ms.
        AppRun.mediaLengths(6000, 600000);
        activity = run.start(run.link("feature.mp4", "title=Feature&bumperUrl=" + run.contentUrl("bumper1.mp4")));
        Device.runFor(2000);
        MediaPlayerWrapper bumper = run.wrapper(R.id.BumperPlayerView);
        touch(R.id.BumperPlayerView);
        assertTrue(showing(bumper, "_upperControls") && showing(bumper, "_lowerControls"));
        // The bumper's lower bar spans its 6000 ms and its progress matches the bumper position in
        // whole seconds.
        ProgressBar lowerBar = ReflectionHelpers.getField(ReflectionHelpers.getField(bumper, "_lowerControls"), "progressBar");
        assertEquals(6000, lowerBar.getMax());
        assertEquals(bumper.getCurrentPosition() / 1000, lowerBar.getProgress() / 1000);
        touch(R.id.BumperPlayerView);
        assertFalse(showing(bumper, "_upperControls") || showing(bumper, "_lowerControls"));

        // 7000 ms passes the 6 s bumper, so the feature is playing.
        Device.runFor(7000);
        MediaPlayerWrapper feature = run.wrapper(FEATURE);
        MediaControls controller = ReflectionHelpers.getField(feature, "_mediaControls");
        touch(FEATURE);
        // On the feature a touch shows the media controls and upper overlay but never the lower
        // bar.
        assertTrue(controller.isShowing() && showing(feature, "_upperControls"));
        assertFalse(showing(feature, "_lowerControls"));
        touch(FEATURE);
        assertFalse(controller.isShowing());
    }
}

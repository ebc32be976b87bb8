/* Stand-in for the device under Robolectric: media info for every MediaPlayer source, and the host's clock that lets background work (loopback HTTP) finish between steps of app time. */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Device {

    private static final long STEP_MS = 100;
    public static final String ANDROID_ID = "5ca1ab1e0b1e7a01";

    private Device() {
    }

    /**
     * A new device: its Widevine engine, its id, which a device keeps in its secure settings and
     * answers through the legacy System key too, and media of -Dduration seconds (default 10
     * minutes) for every MediaPlayer source.
     */
    public static void install() {
        ShadowDrmManagerClient.reset();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
        final int durationMs = Integer.getInteger("duration", 600) * 1000;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 200));
    }

    /**
     * Runs the main looper for that much app time, in steps of as much real time, so that background
     * threads (loopback HTTP, the player's report loop) keep pace with the app's clock.
     */
    public static void runFor(long millis) {
        for (long done = 0; done < millis; done += STEP_MS) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }
}

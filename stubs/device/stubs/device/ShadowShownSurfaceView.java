/* Stand-in for the device's surface composer: creates a SurfaceView's surface once the view is shown, which Robolectric does not do by itself. */
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Showing the view creates its surface, hiding it destroys it: the holder's callbacks are told
 * on the main looper, as a device's composer would.
 */
@Implements(SurfaceView.class)
public class ShadowShownSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView surfaceView;

    @Implementation
    protected void setVisibility(final int visibility) {
        reflector(SurfaceViewReflector.class, surfaceView).setVisibility(visibility);
        final FakeSurfaceHolder holder = getFakeSurfaceHolder();
        // Repeats the callbacks on every call, even unchanged; a real SurfaceView calls
        // surfaceCreated only for a new surface.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    if (visibility == View.VISIBLE) {
                        callback.surfaceCreated(holder);
                    } else {
                        callback.surfaceDestroyed(holder);
                    }
                }
            }
        });
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void setVisibility(int visibility);
    }
}

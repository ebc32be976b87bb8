package com.Obletra.VideoPlayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.PlayerView;

/**
 * Letterboxes the player view inside the real display size.
 */
public class ResolutionHelper {

    /**
     * Resizes the player view to fit the screen keeping the video's aspect ratio.
     * Returns the view's left and top offsets.
     */
    @SuppressLint("NewApi")
    public static Pair<Float, Float> fitVideoToScreen(Context context, int videoWidth, int videoHeight, PlayerView playerView) {
        //Get the width/height of the screen

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics includes system decorations, so the size is the full physical screen. It
        // needs API 17, which is why NewApi is suppressed.
        display.getRealMetrics(outMetrics);

        int screenHeight = outMetrics.heightPixels;
        int screenWidth = outMetrics.widthPixels;
        // A zero videoHeight gives Infinity, or NaN when the width is zero too. With NaN both
        // comparisons are false and the layout params are left unchanged.
        double videoRatio = (double) videoWidth / videoHeight;
        double screenRatio = (double) screenWidth / screenHeight;
        //position our surface view
        float surfaceViewLeft = playerView.getX();
        float surfaceViewTop = playerView.getY();

        Logger.info("ResolutionHelpers", "MediaPlayerWrapper: videoWidth = " + videoWidth + " videoHeight = " + videoHeight + " " + "videoRatio: " + videoRatio);
        Logger.info("ResolutionHelpers", "MediaPlayerWrapper: screenWidth = " + screenWidth + " screenHeight = " + screenHeight + " " + "screenRatio: " + screenRatio);

        ViewGroup.LayoutParams surfaceViewLayoutParams = playerView.getLayoutParams();
        //Video is wider than the screen: fill the width
        if (videoRatio > screenRatio) {
            surfaceViewLayoutParams.width = screenWidth;
            surfaceViewLayoutParams.height = (int) (screenWidth / videoRatio);
            // Integer division happens before the value is widened to float, so odd margins round
            // down.
            surfaceViewTop = (screenHeight - surfaceViewLayoutParams.height) / 2;
        }
        //Video is narrower than the screen: fill the height
        else if (videoRatio < screenRatio) {
            surfaceViewLayoutParams.width = (int) (screenHeight * videoRatio);
            surfaceViewLayoutParams.height = screenHeight;
            surfaceViewLeft = (screenWidth - surfaceViewLayoutParams.width) / 2;
        }

        Logger.info("ResolutionHelpers", String.format("MediaPlayerWrapper: surfaceViewLayoutParams.width = %d surfaceViewLayoutParams.height = %d", surfaceViewLayoutParams.width,
                                                   surfaceViewLayoutParams.height));

        //Set the surface views layout params to the re-calculated values
        playerView.setLayoutParams(surfaceViewLayoutParams);

        // The offset is clamped only in the returned pair. The view's own X and Y are not set
        // here.
        if (surfaceViewTop < 0) {
            surfaceViewTop = 0;
        }
        if (surfaceViewLeft < 0) {
            surfaceViewLeft = 0;
        }
        return new Pair<>(surfaceViewLeft, surfaceViewTop);
    }
}

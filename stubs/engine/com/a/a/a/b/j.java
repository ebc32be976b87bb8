/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.b;

import com.a.a.a.g.d;

/** Chooses the format to load next. This engine loads no media, so it only keeps the kind. */
public interface j {

    /** Adapts the format to the measured bandwidth. */
    class a_2 implements j {
        /**
         * Every argument is ignored. ExoPlayer's evaluator adapts with them.
         */
        public a_2(d bandwidthMeter, int maxInitialBitrate, int minDurationForQualityIncreaseMs,
                   int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs,
                   float bandwidthFraction) {
        }
    }

    /** Keeps one format. */
    class c implements j {
        public c() {
        }
    }
}

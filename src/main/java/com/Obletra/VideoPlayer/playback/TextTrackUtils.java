/*
 * Builds a subtitle renderer from a manifest and sends its cues to a fixed set of TextViews.
 * createSubtitleRenderer chains a data source, trackSelector and formatEvaluator into a chunk
 * source, then into a sample source that ChunkSourceListener logs. It makes the views' layout
 * visible, colors each view, and creates the renderer with a listener from createCueListener. Each
 * cue update hides every view and then shows the first cue's lines, one per view. selectTrack
 * sends -1 with a track type to the player.
 */
package com.Obletra.VideoPlayer.playback;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.ResourceIds;
import com.a.a.a.h_2;

import java.util.List;

public class TextTrackUtils {
    /**
     * captionViews must hold at least one view whose parent is a LinearLayout, because that parent
     * is cast and shown. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static com.a.a.a.f.g createSubtitleRenderer(com.a.a.a.c.a.d manifest, final TextView[] captionViews, com.a.a.a.k loadControl, Handler handler, String userAgent, Context context) {
        com.a.a.a.g.k dataSource = new com.a.a.a.g.k(userAgent, null);
        com.a.a.a.c.e trackSelector = com.a.a.a.c.e.b();
        com.a.a.a.b.j.c formatEvaluator = new com.a.a.a.b.j.c();

        com.a.a.a.c.a_2 chunkSource = new com.a.a.a.c.a_2(manifest, trackSelector, dataSource, formatEvaluator);
        com.a.a.a.b.f sampleSource = new com.a.a.a.b.f(chunkSource, loadControl,
                131072, handler, new ChunkSourceListener(), 2);

        // Only the first view's parent is changed, so all caption views are expected to share that
        // layout.
        LinearLayout linearLayout = (LinearLayout)captionViews[0].getParent();
        linearLayout.setVisibility(View.VISIBLE);

        for(TextView textView: captionViews) {
            textView.setBackgroundColor(ContextCompat.getColor(context, ResourceIds.SubtitleColors.subtitleBackgroundColor));
            textView.setTextColor(ContextCompat.getColor(context, ResourceIds.SubtitleColors.subtitleTextColor));
        }

        com.a.a.a.f.f cueListener = createCueListener(captionViews);
        return new com.a.a.a.f.g(sampleSource, cueListener, context.getMainLooper(), new com.a.a.a.f.d.e());
    }

    private static com.a.a.a.f.f createCueListener(final TextView[] captionViews) {
        return new com.a.a.a.f.f() {
            @Override
            public void a(List<com.a.a.a.f.a_2> cues) {
                Logger.debug("TextTrackUtils", String.format("TextRenderer onCues - Number of cues: %d", cues.size()));
                // Every view is hidden first, so rows left over from a longer earlier cue
                // disappear. An empty cue list leaves all views hidden.
                if (captionViews != null) {
                    for(TextView captionsView: captionViews) {
                        captionsView.setVisibility(TextView.INVISIBLE);
                    }
                    // Only the first cue is displayed.
                    if (cues.size() > 0) {
                        com.a.a.a.f.a_2 cue = cues.get(0);
                        // Rows come from splitting the first cue's a text on "\n". With three rows
                        // and two views, the warning is logged and only the first two rows are
                        // shown.
                        String[] subtitleRows = cue.a.toString().split("\n");
                        if (subtitleRows.length > captionViews.length) {
                            Logger.warn("TextTrackUtils", String.format("More subtitle rows to display than caption views. SubtitleRows: %d CaptionViews: %d", subtitleRows.length, captionViews.length));
                        }
                        for(int i = 0; i < subtitleRows.length && i < captionViews.length; ++i) {
                            String subtitleRowText = subtitleRows[i];
                            Logger.verbose("TextTrackUtils", String.format("TextRenderer onCues - Subtitle line %d: %s", i, subtitleRowText));
                            captionViews[i].setText(subtitleRowText);
                            captionViews[i].setVisibility(TextView.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    public static void selectTrack(h_2 player, int trackType) {
        // -1 is passed as the second argument to b() together with the track type.
        player.b(trackType, -1);
    }
}

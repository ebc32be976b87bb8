/*
 * Downloads a SubRip file, parses it into cues and keeps the caption rows in step with the player.
 * start cancels any earlier run and fetches on an AsyncTask. On success it begins a main-looper
 * loop that reads the OverlayController position every 200 ms and shows the matching cue's lines.
 * stop cancels the fetch and the loop and hides every row.
 */
package com.Obletra.flixtercaptions;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.OverlayController;
import com.Obletra.VideoPlayer.UrlHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a SubRip (.srt) file in the caption rows: the cue active at the player's position, one
 * line per row, rows beyond the cue hidden.
 */
public class SubtitleManager {

    private static final long UPDATE_PERIOD_MS = 200;

    /**
     * Matches a timing line with hours of any length, a comma or dot before the milliseconds, and
     * optional spaces around the arrow. Groups 1 to 4 give the start and groups 5 to 8 the end.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");

    public WindowManager windowManager;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OverlayController overlayController;
    private CaptionView[] captionViews;
    private List<Cue> cues;
    private AsyncTask<String, Void, List<Cue>> fetchTask;

    /**
     * Posts itself again after each update, so once started it runs until stop removes it.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            showCue(overlayController.getPosition());
            handler.postDelayed(this, UPDATE_PERIOD_MS);
        }
    };

    static class Cue {
        final int startMs;
        final int endMs;
        final String[] lines;

        Cue(int startMs, int endMs, String[] lines) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.lines = lines;
        }
    }

    public void start(OverlayController overlayController, CaptionView[] captionViews, String url) {
        // Cancels a previous fetch and loop, so that two files never update the same rows.
        stop();
        this.overlayController = overlayController;
        this.captionViews = captionViews;

        fetchTask = new AsyncTask<String, Void, List<Cue>>() {
            @Override
            protected List<Cue> doInBackground(String... params) {
                try {
                    InputStream in = new URL(params[0]).openStream();
                    try {
                        return parse(UrlHelper.streamToString(in, 8192));
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    Logger.error("SubtitleManager", "Could not load subtitles " + params[0] + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Cue> result) {
                // A failed download leaves cues null and starts no loop, so the rows stay hidden.
                if (result != null) {
                    cues = result;
                    updater.run();
                }
            }
        };
        fetchTask.execute(url);
    }

    public void stop() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        handler.removeCallbacks(updater);
        cues = null;
        showCue(-1);
    }

    private void showCue(int positionMs) {
        if (captionViews == null) {
            return;
        }
        // When no cue matches, this empty array hides every row.
        String[] lines = new String[0];
        if (cues != null) {
            for (Cue cue : cues) {
                // A cue covers its start but not its end: at 4000 ms a cue of 1000 to 4000 is gone
                // and one starting at 4000 shows. The first match in file order wins.
                if (positionMs >= cue.startMs && positionMs < cue.endMs) {
                    lines = cue.lines;
                    break;
                }
            }
        }
        // Rows beyond the cue's lines are blanked and hidden, and lines beyond the number of rows
        // are not shown.
        for (int i = 0; i < captionViews.length; i++) {
            captionViews[i].setText(i < lines.length ? lines[i] : "");
            captionViews[i].setVisibility(i < lines.length ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Reads the cues of a SubRip text: blocks apart by blank lines, each with a timing line
     * ("00:00:01,000 --> 00:00:04,000") followed by its text lines.
     */
    static List<Cue> parse(String text) {
        List<Cue> result = new ArrayList<Cue>();
        // Dropping \r lets CRLF files split the same way, and blank lines holding only spaces also
        // separate blocks.
        for (String block : text.replace("\r", "").split("\n\\s*\n")) {
            String[] blockLines = block.trim().split("\n");
            for (int i = 0; i < blockLines.length; i++) {
                Matcher m = TIMING.matcher(blockLines[i]);
                // Lines before the timing line, such as the cue number, are skipped, and a block
                // with no timing line adds no cue.
                if (m.find()) {
                    String[] lines = new String[blockLines.length - i - 1];
                    System.arraycopy(blockLines, i + 1, lines, 0, lines.length);
                    result.add(new Cue(toMillis(m, 1), toMillis(m, 5), lines));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Worked example: 01:02:03,456 gives ((1 × 60 + 2) × 60 + 3) × 1000 + 456 = 3723456 ms.
     */
    private static int toMillis(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }
}

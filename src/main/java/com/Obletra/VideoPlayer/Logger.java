/*
 * Sends each message to android.util.Log and appends it to one static in-memory buffer, which
 * getLogContents returns and clear empties. Every public level method goes through the
 * synchronized log method, so lines written from different threads never interleave inside the
 * buffer.
 */
package com.Obletra.VideoPlayer;

import android.util.Log;

/**
 * Writes to android.util.Log and keeps every line in a buffer, so that diagnostics can save it.
 */
public class Logger {

    /**
     * One buffer is shared by all callers, and it only grows until clear is called.
     */
    private static final StringBuilder logContents = new StringBuilder();

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void debugException(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static synchronized String getLogContents() {
        return logContents.toString();
    }

    public static synchronized void clear() {
        logContents.setLength(0);
    }

    private static synchronized void log(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);
        // The letter is picked by its offset from Log.VERBOSE: a WARN call gives 5 - 2 = 3, the
        // letter 'W', so the buffer line reads "W/tag: msg".
        logContents.append("VDIWE".charAt(priority - Log.VERBOSE)).append('/').append(tag).append(": ")
                .append(text).append('\n');
    }
}

package com.Obletra.VideoPlayer;

import android.util.Log;

/**
 * Writes to android.util.Log and keeps every line in a buffer, so that diagnostics can save it.
 */
public class Logger {

    private static final StringBuilder logContents = new StringBuilder();

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
        keep("V", tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        Log.v(tag, msg, tr);
        keep("V", tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        keep("D", tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
        keep("D", tag, msg, tr);
    }

    public static void debugException(String tag, String msg, Throwable tr) {
        debug(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        keep("I", tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
        keep("I", tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        keep("W", tag, msg, null);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        keep("E", tag, msg, null);
    }

    public static synchronized String getLogContents() {
        return logContents.toString();
    }

    public static synchronized void clear() {
        logContents.setLength(0);
    }

    private static synchronized void keep(String level, String tag, String msg, Throwable tr) {
        logContents.append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        if (tr != null) {
            logContents.append(Log.getStackTraceString(tr)).append('\n');
        }
    }
}

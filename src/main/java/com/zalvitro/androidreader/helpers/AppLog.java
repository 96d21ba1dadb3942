package com.zalvitro.androidreader.helpers;

import android.util.Log;

/**
 * The app's log lines, written to android.util.Log under the caller's tag.
 */
public final class AppLog {

    /**
     * Tag and message go to Log as given, with no filtering or formatting.
     */
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}

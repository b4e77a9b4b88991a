/*
 * Static logging facade: every level goes through format and then android.util.Log.
 */
package com.obbetix.common.util;

import android.util.Log;

/**
 * The app's log, under the tag "infot": d is debug, w is warning, e is error. A message with
 * arguments is a String.format pattern; one without is logged as it is.
 */
public class Logger {
    private static final String TAG = "infot";

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        // d("%d items", 3) logs 3 items. d("100%") has no args, so its text is not formatted and
        // cannot throw. A null message logs as null.
        return args == null || args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }
}

package app.log;

import android.util.Log;

import b.a.a_2;

/**
 * Log of the login screen and the MQTT client: d is debug, w is warning. A message with
 * arguments is a String.format pattern.
 */
public class Logger {
    private static final String TAG = "infot";

    public static void d(String msg, Object... args) {
        a_2.a(msg, args);
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        return args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }
}

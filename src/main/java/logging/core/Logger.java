package logging.core;

import android.util.Log;

/**
 * Log of the player screen. A message with arguments is a String.format pattern.
 */
public class Logger {
    private static final String TAG = "infot";

    public static void debug(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        return args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }
}

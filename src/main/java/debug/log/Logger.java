package debug.log;

import android.util.Log;

/**
 * Debug log of the ad canvas views. A message with arguments is a String.format pattern.
 */
public class Logger {
    public static void log(String msg, Object... args) {
        Log.d("infot", args.length == 0 ? String.valueOf(msg) : String.format(msg, args));
    }
}

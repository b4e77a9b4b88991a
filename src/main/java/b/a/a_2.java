package b.a;

import android.util.Log;

/**
 * The common layer's log: a is debug, b is error. A message with arguments is a
 * String.format pattern; one without is logged as it is.
 */
public class a_2 {
    private static final String TAG = "infot";

    public static void a(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void b(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }
}

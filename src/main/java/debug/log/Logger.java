package debug.log;

import b.a.a_2;

/**
 * Debug log of the ad canvas views, written through the common layer's log (a_2). A message with
 * arguments is a String.format pattern.
 */
public class Logger {
    public static void log(String msg, Object... args) {
        a_2.a(msg, args);
    }
}

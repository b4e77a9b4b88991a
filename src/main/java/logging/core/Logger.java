package logging.core;

import b.a.a_2;

/**
 * Log of the player screen, written through the common layer's log (a_2). A message with
 * arguments is a String.format pattern.
 */
public class Logger {

    public static void debug(String msg, Object... args) {
        a_2.a(msg, args);
    }

    public static void error(String msg, Object... args) {
        a_2.b(msg, args);
    }
}

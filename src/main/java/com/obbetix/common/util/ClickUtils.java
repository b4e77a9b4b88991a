/*
 * Static helpers. The two click guards keep timestamps in static fields under the class lock, so
 * every screen shares one fast-click history and one back-press history.
 */
package com.obbetix.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

/**
 * Click guards, the login form's input pad, toasts and the "unchanged list" test of the player.
 */
public class ClickUtils {
    private static final long FAST_CLICK_MS = 500;
    private static final long DOUBLE_CLICK_MS = 2000;
    /**
     * 0 means no earlier press. elapsedRealtime keeps counting through sleep and ignores clock
     * changes.
     */
    private static long lastClickTime;
    private static long lastBackTime;

    /** True when this click comes within 500 ms of the last one, which it then replaces. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < FAST_CLICK_MS;
        // Updated on every call, so clicks 300 ms apart at 10.0, 10.3 and 10.6 s count as fast on
        // the second and third.
        lastClickTime = now;
        return fast;
    }

    /** True when this press comes within 2 s of the last one (the second press of "press again"). */
    public static synchronized boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean twice = lastBackTime != 0 && now - lastBackTime < DOUBLE_CLICK_MS;
        // Reset after a double so the next press starts a new pair: presses at 10, 11 and 11.5 s
        // give false, true, false.
        lastBackTime = twice ? 0 : now;
        return twice;
    }

    /**
     * Opens the soft keyboard on a field kept at TYPE_NULL (so that focus alone opens none). The
     * field gets a text input type for this edit; its display (e.g. password dots) stays.
     */
    public static void showInputPad(Activity activity, EditText editText) {
        editText.requestFocus(); // first: gaining focus sets TYPE_NULL again (LoginActivity)
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // restartInput makes the keyboard read the new input type before it is shown.
            imm.restartInput(editText);
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void showToast(Context context, String msg) {
        new CustomToast.Builder(context).setText(msg).build().show();
    }

    /** True when both lists hold equal items in the same order (both null counts as the same). */
    public static boolean isSameList(List<?> a, List<?> b) {
        // List.equals compares items with equals, which for MyObject beans means equal JSON. One
        // null list against a non-null one gives false.
        return a == null ? b == null : a.equals(b);
    }
}

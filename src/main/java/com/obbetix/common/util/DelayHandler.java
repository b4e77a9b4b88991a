/*
 * Message ids are plain ints chosen by the caller.
 */
package com.obbetix.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A main-looper Handler whose Callback gets each message. send and sendDelayed replace a pending
 * message of the same what, so each what is queued at most once.
 */
public class DelayHandler extends Handler {

    public DelayHandler(Handler.Callback callback) {
        // Uses the main looper, so the callback runs on the UI thread whichever thread sends.
        super(Looper.getMainLooper(), callback);
    }

    public void send(int what) {
        sendDelayed(what, 0);
    }

    public void sendDelayed(int what, long delayMillis) {
        // sendDelayed(1, 5000) followed by sendDelayed(1, 1000) leaves one message, delivered
        // after 1 s.
        removeMessages(what);
        sendEmptyMessageDelayed(what, delayMillis);
    }

    public void cancel(int what) {
        removeMessages(what);
    }
}

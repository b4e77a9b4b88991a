/*
 * A plain Toast subclass whose constructor only passes the context to Toast.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The one Toast that CustomToast fills with its own view, text and gravity.
 */
public class ToastWrapper extends Toast {
    public ToastWrapper(Context context) {
        super(context);
    }
}

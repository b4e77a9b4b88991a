/*
 * Static holder set once by init; getContext returns null until then.
 */
package com.obbetix.common.util;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Keeps the application context for the utilities that take none (FileUtils.getStorageDirs).
 */
public class CommonUtils {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static void init(Context context) {
        // Keeps the application context, not the given one, so the static reference does not keep
        // an Activity alive.
        CommonUtils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

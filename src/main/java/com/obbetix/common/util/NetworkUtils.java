/*
 * Both checks read the current default network on each call; nothing is cached.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network, read from ConnectivityManager.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null, which makes both checks false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when a network is connected and can carry data. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // isConnected requires a link that can pass data now.
        return info != null && info.isConnected();
    }

    /** True when a network is there, even while it is still connecting. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // isAvailable can be true while the link is still being set up, so it is the looser test.
        return info != null && info.isAvailable();
    }
}

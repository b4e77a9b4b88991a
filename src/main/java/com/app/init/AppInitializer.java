package com.app.init;

import android.content.Context;

import com.facebook.stetho.Stetho;

/**
 * Starts the app's development helpers: Stetho, the inspector that ApiClient's network
 * interceptor reports to.
 */
public class AppInitializer {

    public static void init(Context context) {
        Stetho.initializeWithDefaults(context);
    }
}

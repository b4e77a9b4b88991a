/*
 * Converts between dp, pixel and sp values using the context's display metrics. It also reports
 * the screen size in pixels, and formats it as a "width * height" string for request headers.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.util.TypedValue;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * An utility to convert density pixels to screen pixels and vice versa.
 */
public class DisplayUtil {
    private static TypedValue typedValue = new TypedValue();
    private static Dictionary<Integer, Integer> valueCache = new Hashtable<>();
    private static Dictionary<Integer, Integer> scaledValueCache = new Hashtable<>();

    public static float dipToPixels(Context context, float dipValue) {
        // A null context returns -1 instead of a pixel value.
        if (context == null) {
            return -1;
        }

        // Example: density 1.5 turns 10dp into 15px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return dipValue * scale;
    }

    public static int dipToPixelsRounded(Context context, float dipValue) {
        // Adding 0.5 before truncating rounds positive values half up: 14.6 becomes 15.
        return (int) (0.5f + dipToPixels(context, dipValue));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getScreenSize(Context context) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);

        return String.format("%s * %s", screenWidth, screenHeight);
    }

    public static float pxToSp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;

        // Rounds to a whole number even though the return type is float: 31px at scaledDensity 2.0
        // gives 15.5 + 0.5 = 16.0.
        return (int) (pxValue / scale + 0.5f);
    }
}

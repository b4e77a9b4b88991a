/*
 * Immutable colour value. parse turns CSS text into an Android ARGB int: it handles transparent,
 * short hex and rgb/rgba itself and passes the rest to Color.parseColor.
 */
package com.obbetix.common.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * A CSS colour as the ad canvas writes it: #rgb, #rrggbb, rgb(r, g, b), rgba(r, g, b, a) with a
 * from 0 to 1, "transparent", or anything Color.parseColor reads (#aarrggbb, names).
 */
public class ColorHelper {
    private final int color;

    private ColorHelper(int color) {
        this.color = color;
    }

    /** Throws IllegalArgumentException for text that is no colour. */
    public static ColorHelper parse(String css) {
        // Trims and lower-cases first, so " #ABC " and "RGB(1,2,3)" match the patterns below.
        String s = css.trim().toLowerCase(Locale.US);
        if (s.equals("transparent")) {
            return new ColorHelper(Color.TRANSPARENT);
        }
        // For example, #f0a becomes #ff00aa.
        if (s.matches("#[0-9a-f]{3}")) {
            // #abc is #aabbcc
            s = new String(new char[]{'#', s.charAt(1), s.charAt(1), s.charAt(2), s.charAt(2), s.charAt(3), s.charAt(3)});
        }
        if (s.startsWith("rgb")) {
            int open = s.indexOf('('), close = s.indexOf(')');
            if (open < 0 || close < open) {
                throw new IllegalArgumentException("Unknown color: " + css);
            }
            String[] parts = s.substring(open + 1, close).split(",");
            // "rgba" needs four parts and plain "rgb" three; any other count is rejected.
            if (parts.length != (s.startsWith("rgba") ? 4 : 3)) {
                throw new IllegalArgumentException("Unknown color: " + css);
            }
            // Alpha 0.5 becomes round(127.5) = 128; a value above 1 or below 0 is clamped.
            int alpha = parts.length == 4 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
            return new ColorHelper(Color.argb(clamp(alpha), channel(parts[0]), channel(parts[1]), channel(parts[2])));
        }
        return new ColorHelper(Color.parseColor(s));
    }

    private static int channel(String part) {
        // "12.6" gives 13 and "300" gives 255. A non-number throws NumberFormatException, which is
        // an IllegalArgumentException.
        return clamp(Math.round(Float.parseFloat(part.trim())));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public int toInt() {
        return color;
    }
}

package com.obbetix.infot.util;

import android.widget.ImageView;

import com.b.a.c_2;
import com.b.a.g.e;
import com.obbetix.infot.R;
import b.a.a_2;

/**
 * Static helpers for putting a remote image into an ImageView.
 */
public class ImageLoader {
    public static void load(String url, ImageView iv) {
        load(url, iv, true);
    }

    /**
     * Does nothing when iv is null. The default placeholder is R.mipmap.ic_launcher. Any exception
     * from the load chain is caught and not rethrown.
     */
    public static void load(String url, ImageView iv, boolean showDefaultHolder) {
        if (iv != null) {
            e options = new e();

            try {
                c_2.b(
                        iv.getContext()
                )
                        .b(showDefaultHolder ? options.a(R.mipmap.ic_launcher) : options)
                        .a(url)
                        .a(iv);
            } catch (Exception e) {
                a_2.b(e.toString());
            }
        }
    }
}

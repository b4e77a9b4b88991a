/*
 * Loads an image from a URL into an ImageView with Glide. By default the app icon shows as a
 * placeholder until the image arrives. A null view is ignored, and exceptions thrown while
 * starting the load are logged instead of propagated.
 */
package com.obbetix.infot.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obbetix.common.util.Logger;
import com.obbetix.infot.R;

public class ImageLoader {
    public static void load(String url, ImageView iv) {
        load(url, iv, true);
    }

    public static void load(String url, ImageView iv, boolean showDefaultHolder) {
        if (iv != null) {
            RequestOptions options = new RequestOptions();

            try {
                Glide.with(
                        iv.getContext()
                )
                        .setDefaultRequestOptions(showDefaultHolder ? options.placeholder(R.mipmap.ic_launcher) : options)
                        .load(url)
                        .into(iv);
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }
}

/*
 * A WebView that switches on DOM storage when it is built, so pages can use localStorage and
 * sessionStorage; only the three-argument constructor exists.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView base for web parts of an ad canvas; pages keep their own storage.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getSettings().setDomStorageEnabled(true);
    }
}

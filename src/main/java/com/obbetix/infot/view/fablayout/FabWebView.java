/*
 * Shows one web page element sized by its bound FabObj. It loads the source address when attached
 * and keeps link navigation inside this view. setFabObject must run before measuring or attaching.
 */
package com.obbetix.infot.view.fablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbetix.common.bean.FabObj;
import com.obbetix.infot.view.BaseWebView;

public class FabWebView extends BaseWebView implements FabView {
    private WebDelegate helper;

    public FabWebView(Context context) {
        this(context, null, 0);
    }

    public FabWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = new WebDelegate();
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true; // 在当前WebView中打开链接

            }

        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Size comes only from the bound object, not from the page content or the parent's specs.
        setMeasuredDimension(helper.getWidthPx(), helper.getHeightPx());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FabObj fabObj = helper.getFabObj();
        if (fabObj.getSrc().startsWith("http")) {
            loadUrl(fabObj.getSrc());
        } else {
            loadUrl("http://" + fabObj.getSrc());
        }
    }


    public void setFabObject(FabObj fabObj, float scale) {
        helper.bind(fabObj, scale);
    }


    @Override
    public FabItem getFabObject() {
        return helper;
    }

    private class WebDelegate extends FabItemState {

    }

}

/*
 * Plays one video element sized by its bound FabObj. Playback starts each time the view is
 * attached, so setFabObject must come first.
 */
package com.obbetix.infot.view.fablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.obbetix.common.bean.FabObj;
import com.obbetix.infot.MyApp;

public class FabVideoView extends VideoView implements FabView {
    private FabItem helper;

    public FabVideoView(Context context) {
        this(context, null);
    }

    public FabVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    private void initHelper() {
        helper = new FabItemState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Hands exact specs to VideoView's own measuring instead of setting the size directly.
        super.onMeasure(MeasureSpec.makeMeasureSpec(helper.getWidthPx(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(helper.getHeightPx(), MeasureSpec.EXACTLY));
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The video source is passed through the application helper's getProxyUrl before loading,
        // and each attach reloads and restarts it.
        setVideoPath(MyApp.getInstance().getHelper().getProxyUrl(helper.getFabObj().getVideoSrc()));
        start();
    }

    @Override
    public FabItem getFabObject() {
        return helper;
    }

    public void setFabObject(FabObj fabObj, float scale) {
        helper.bind(fabObj, scale);
    }
}

/*
 * Shows one image element sized and placed by its bound FabObj. FabLayout calls setFabObject with
 * the layout scale and later reads the same state through getFabObject to place the view. Both
 * onMeasure and onAttachedToWindow read that state, so setFabObject must run before the view is
 * measured or attached.
 */
package com.obbetix.infot.view.fablayout;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obbetix.common.bean.FabObj;
import com.obbetix.common.util.ColorHelper;
import com.obbetix.common.util.ViewAnimations;
import com.obbetix.infot.util.ImageLoader;

public class FabImageView extends AppCompatImageView implements FabView {
    private ImageDelegate helper;

    public FabImageView(Context context) {
        this(context, null, 0);
    }

    public FabImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = new ImageDelegate();
        setScaleType(ScaleType.FIT_XY);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored and the size comes only from the bound object; for
        // example, width 100, scaleX 1 and scale 0.5 give 51 px.
        setMeasuredDimension(helper.getWidthPx(), helper.getHeightPx());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FabObj fabObj = helper.getFabObj();
        ImageLoader.load(fabObj.getSrc(), this);
        if(!TextUtils.isEmpty(fabObj.getBackgroundColor())) {
            // When a background colour is set, the image is centred at its own size over that
            // colour instead of being stretched by the FIT_XY set in the constructor.
            setBackgroundColor(ColorHelper.parse(fabObj.getBackgroundColor()).toInt());
            setScaleType(ScaleType.CENTER);
        }
        setAlpha(fabObj.getOpacity());
        ObjectAnimator animator = ViewAnimations.createAnimator(this, fabObj.getAnimation());
        if (null != animator) {
            animator.setDuration(fabObj.getAniDuration());
            // A count of N means N plays in all, so N-1 extra repeats are set; a count of 0 or 1
            // plays once.
            if (fabObj.getAniRepeatCount() > 1) {
                animator.setRepeatCount(fabObj.getAniRepeatCount() - 1);
            }
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }


    public void setFabObject(FabObj fabObj, float scale) {
        helper.bind(fabObj, scale);
    }

    @Override
    public FabItem getFabObject() {
        return helper;
    }

    private class ImageDelegate extends FabItemState {

    }
}

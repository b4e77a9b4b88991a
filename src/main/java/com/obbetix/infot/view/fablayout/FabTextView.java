/*
 * Draws one text element whose size, colours, alignment, font style and entry animation come from
 * the FabObj bound through setFabObject. The state is read in onMeasure and onAttachedToWindow, so
 * it must be bound before the view is measured or attached. The parent FabLayout also reads the
 * same state through getFabObject to place the view.
 */
package com.obbetix.infot.view.fablayout;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.obbetix.common.bean.FabObj;
import com.obbetix.common.util.ColorHelper;
import com.obbetix.common.util.DisplayUtil;
import com.obbetix.common.util.ViewAnimations;

public class FabTextView extends AppCompatTextView implements FabView {
    private FabItemState helper;


    public FabTextView(Context context) {
        this(context, null, 0);
    }

    public FabTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelper();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes only from the bound object; neither the parent's specs nor the length of the
        // text change it.
        setMeasuredDimension(helper.getWidthPx(), helper.getHeightPx());
    }

    private void initHelper() {
        helper = new FabItemState();
    }

    /**
     * Builds style flags from two strings that must both be non-null, since equals is called on
     * them. Bold and italic together set both bits, the same value as BOLD_ITALIC.
     */
    private Typeface resolveTypeface(String weight, String style) {
        int type = 0;
        if (weight.equals("bold")) {
            type |= Typeface.BOLD;
        }
        if (style.equals("italic")) {
            type |= Typeface.ITALIC;
        }
        if (weight.equals("bold") && style.equals("italic")) {
            type |= Typeface.BOLD_ITALIC;
        }
        return Typeface.create(Typeface.DEFAULT, type);
    }

    /**
     * Any value other than center or right, including left, keeps START. textAlign must be
     * non-null, because a string switch on null throws.
     */
    private int toGravity(String textAlign) {
        int gravity = Gravity.START;
        switch (textAlign) {
            case "center":
                gravity = Gravity.CENTER;
                break;
            case "right":
                gravity = Gravity.END;
                break;
        }
        return gravity;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FabObj fabObj = helper.getFabObj();
        // The pixel font size is converted back to sp because setTextSize with one argument takes
        // sp.
        setTextSize(DisplayUtil.pxToSp(getContext(), helper.getFontSizePx()));
        if (!TextUtils.isEmpty(fabObj.getFill())) {
            setTextColor(ColorHelper.parse(fabObj.getFill()).toInt());
        }
        if (!TextUtils.isEmpty(fabObj.getBackgroundColor())) {
            setBackgroundColor(ColorHelper.parse(fabObj.getBackgroundColor()).toInt());
        }
        setGravity(toGravity(fabObj.getTextAlign()));
        TextPaint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(resolveTypeface(fabObj.getFontWeight(), fabObj.getFontStyle()));
        paint.setUnderlineText(fabObj.isUnderline());
        paint.setStrikeThruText(fabObj.isLinethrough());
        // Drops the extra font padding above and below so the text sits in the tight box set by
        // onMeasure.
        setIncludeFontPadding(false);
        setAlpha(fabObj.getOpacity());
        setText(fabObj.getText(), TextView.BufferType.SPANNABLE);

        ObjectAnimator animator = ViewAnimations.createAnimator(this, fabObj.getAnimation());
        if (null != animator) {
            // The view starts transparent whenever an animation exists, replacing the opacity set
            // above.
            setAlpha(0f);
            animator.setDuration(fabObj.getAniDuration());
            // As in the image view, N plays means N-1 repeats, and a count of 0 or 1 plays once.
            if(fabObj.getAniRepeatCount() > 1) {
                animator.setRepeatCount(fabObj.getAniRepeatCount()-1);
            }
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Only a positive delay is applied; zero or less starts the animation at once.
            if(fabObj.getAniDelay() > 0) {
                animator.setStartDelay(fabObj.getAniDelay());
            }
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
}

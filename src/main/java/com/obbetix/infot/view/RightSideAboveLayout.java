/*
 * Inflates a fixed child layout and forces its own height to two thirds of the screen height,
 * whatever the parent offers, while the width is measured as the parent asks.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.obbetix.common.util.DisplayUtil;
import com.obbetix.infot.R;

public class RightSideAboveLayout extends RelativeLayout {

    public RightSideAboveLayout(Context context) {
        this(context, null);
    }

    public RightSideAboveLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_play_right_side_above, this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenHeight = DisplayUtil.getScreenHeight(getContext());
        // 2 / 3.0 keeps the division in floating point; on a 1920 px tall screen the height is
        // exactly 1280 px.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (screenHeight * (2 / 3.0)), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

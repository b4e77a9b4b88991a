/*
 * A single-line TextView whose marquee keeps scrolling because it always reports itself as
 * focused.
 */
package com.obbetix.infot.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ScrollingTextView extends TextView implements View.OnClickListener {

    public ScrollingTextView(Context context) {
        super(context);
        initMarquee();
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMarquee();
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMarquee();
    }

    public void initMarquee() {
        // Marquee scrolling needs one line, the MARQUEE ellipsize mode and focus, and every
        // constructor sets all three.
        setLines(1);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    // 始终视为获得焦点, 使跑马灯持续滚动
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Applies the marquee mode again and redraws when a click is delivered.
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        invalidate();
    }
}

/*
 * Builds a dialog with an optional title, icon, message and up to two buttons, all from one
 * layout. The constructor inflates the layout, looks up every view and routes both button clicks
 * to onClick. Callers then use setContent, setContentWithButtons or setupDialog; the first two
 * funnel into setupDialog, and all three return the dialog for chaining. The button listeners that
 * setupDialog stores are read back in onClick, which passes this dialog and a fixed code to the
 * matching listener.
 */
package com.obbetix.infot.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetix.infot.R;

public class GenericDialog extends Dialog implements View.OnClickListener {

    protected LinearLayout rootLayout;
    protected LinearLayout contentLayout;
    protected LinearLayout bottomLayout;
    private Button leftButton;
    private Button rightButton;
    /**
     * Set by setLeftButton and setRightButton and invoked from onClick; when one is null, a click
     * on that button does nothing.
     */
    private OnClickListener leftListener;
    private OnClickListener rightListener;
    /**
     * Separator between the buttons, hidden by setupDialog when no right-button listener is given.
     */
    private View dividerView;
    protected Context context;
    private TextView titleTextView;
    private View hr_title_content;

    private TextView messageTextView;


    public GenericDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
        this.context = context;
        setContentView(R.layout.dialog_generic);
        initViews();
        bindClickListeners();
        // These defaults hold until setupDialog runs, which turns back-key cancelling off.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void bindClickListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    private void initViews() {
        rootLayout = findViewById(R.id.dialog_generic_layout_root);
        titleTextView = findViewById(R.id.dialog_generic_tv_title);
        contentLayout = findViewById(R.id.dialog_generic_layout_content);
        messageTextView = findViewById(R.id.dialog_generic_tv_message);
        hr_title_content = findViewById(R.id.dialog_generic_view_contentline);
        bottomLayout = findViewById(R.id.dialog_generic_layout_bottom);
        leftButton = findViewById(R.id.dialog_generic_btn_left);
        rightButton = findViewById(R.id.dialog_generic_btn_right);
        dividerView = findViewById(R.id.dialog_generic_view_divider1);

        // Focus is cleared from both texts, and the left button's focus request is queued on the
        // view's message loop, so it runs after the current setup finishes and gives the first
        // button initial focus.
        messageTextView.clearFocus();
        titleTextView.clearFocus();
        leftButton.post(new Runnable() {
            @Override
            public void run() {
                leftButton.requestFocus();
            }
        });
    }

    /**
     * Single-button form: no icon and no right button, so the divider is hidden as well.
     */
    public GenericDialog setContent(CharSequence title, CharSequence mesg,
                                    CharSequence confirm, OnClickListener confirmListener) {
        return setupDialog(title, 0, mesg, confirm, confirmListener, null, null);
    }

    /**
     * Two-button form without an icon; the ok text and listener go to the left button, and the
     * not-ok pair goes to the right button.
     */
    public GenericDialog setContentWithButtons(CharSequence title,
                                               CharSequence mesg, CharSequence okBtnText,
                                               OnClickListener okListener, CharSequence notOkBtnText,
                                               OnClickListener notOkListener) {
        return setupDialog(title, 0, mesg, okBtnText, okListener, notOkBtnText,
                notOkListener);
    }

    /**
     * Applies every part in a fixed order. The bottom bar is hidden first and shown again by
     * applyButton only if at least one button gets both text and a listener, so null for both
     * pairs leaves no buttons.
     */
    public GenericDialog setupDialog(CharSequence title, int iconResId,
                                     CharSequence mesg, CharSequence okBtnText,
                                     OnClickListener okListener, CharSequence notOkBtnText,
                                     OnClickListener notOkListener) {
        this.setTitle(title);
        this.setIcon(iconResId);
        this.setMessage(mesg);
        this.setBottomVisibility(View.GONE);
        this.setLeftButton(okBtnText, okListener);
        this.setRightButton(notOkBtnText, notOkListener);
        // The divider depends only on whether the right listener is null.
        if (notOkListener == null) {
            dividerView.setVisibility(View.GONE);
        }

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(true);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title hides the whole title view, and any icon drawn beside it is hidden with it.
        if (title == null) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        if (message == null) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zero means no icon and leaves the title's drawables untouched. Otherwise the drawable is
     * sized to its minimum width and height, because setCompoundDrawables uses the bounds exactly
     * as set, and is placed to the left of the title.
     */
    private void setIcon(int iconResId) {
        if (iconResId != 0) {
            Drawable drawable = context.getResources().getDrawable(iconResId);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                titleTextView.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * Records the listener for onClick even when applyButton hides the button.
     */
    private void setLeftButton(CharSequence okBtnText, OnClickListener okListener) {
        applyButton(leftButton, okBtnText, okListener);
        leftListener = okListener;
    }

    private void setRightButton(CharSequence notOkBtnText, OnClickListener notOkListener) {
        applyButton(rightButton, notOkBtnText, notOkListener);
        rightListener = notOkListener;
    }

    /**
     * A button is shown only when both text and listener are non-null; showing either button also
     * reveals the bottom bar that setupDialog hid just before.
     */
    private void applyButton(Button btn, CharSequence btnText, OnClickListener btnListener) {
        if ((btnText != null) && (btnListener != null)) {
            btn.setText(btnText);
            btn.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    private void setBottomVisibility(int visibility) {
        bottomLayout.setVisibility(visibility);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view id: the left listener gets 0 and the right listener gets 2 as its
        // second argument. Neither path dismisses the dialog here.
        switch (v.getId()) {
            case R.id.dialog_generic_btn_left:
                if (leftListener != null) {
                    leftListener.onClick(this, 0);
                }
                break;
            case R.id.dialog_generic_btn_right:
                if (rightListener != null) {
                    rightListener.onClick(this, 2);
                }
                break;
            default:
                break;
        }
    }
}

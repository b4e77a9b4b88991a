/*
 * A menu row that inflates its own child layout, finds its name, description and two icon views
 * once, and lets callers fill them through setters. Clicks on the inner root view are passed to an
 * OnItemClickListener, with this whole layout as the argument. The listener field is read at click
 * time, so it may be set before or after construction.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.infot.R;

public class MenuItemLayout extends RelativeLayout {
    private ImageView leftImage, rightImage;
    private TextView nameText, descText;
    private View rootView;
    /**
     * Holds this layout so the anonymous click listener can pass the row itself rather than the
     * clicked inner view.
     */
    private RelativeLayout self;
    private OnItemClickListener onItemClickListener;

    public MenuItemLayout(Context context) {
        super(context);
        // Attaching to this puts the row's children directly inside this RelativeLayout, which
        // findViews relies on, so inflation must come before findViews.
        LayoutInflater.from(context).inflate(R.layout.layout_menu_item, this, true);
        self = this;

        findViews();
        bindClick();
    }

    /**
     * 绑定控件
     */
    private void findViews() {
        rootView = findViewById(R.id.rl_root_view);
        nameText = findViewById(R.id.tv_menu_item_name);
        leftImage = findViewById(R.id.img_menu_item_left);
        descText = findViewById(R.id.tv_desc);
        rightImage = findViewById(R.id.img_menu_item_right);
    }

    /**
     * 绑定点击事件
     */
    private void bindClick() {
        // The row starts focusable so focus navigation can reach it; setItemFocus can turn this
        // off later.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks are ignored.
                if (onItemClickListener != null) onItemClickListener.onItemClick(self);
            }
        });
    }

    /**
     * 设置菜单项名称
     *
     * @param name 名称
     */
    public void setItemName(String name) {
        nameText.setText(name);
    }

    /**
     * 设置左侧图标
     *
     * @param drawable Drawable
     */
    public void setLeftImage(Drawable drawable) {
        leftImage.setImageDrawable(drawable);
    }

    /**
     * 设置描述, 为空时隐藏
     *
     * @param desc 描述
     */
    public void setItemDesc(String desc) {
        // Null or empty text hides the view and leaves the old text in place.
        int visibility = View.GONE;
        if (!TextUtils.isEmpty(desc)) {
            descText.setText(desc);
            visibility = View.VISIBLE;
        }
        descText.setVisibility(visibility);
    }

    /**
     * 设置右侧Drawable
     *
     * @param drawable Drawable
     */
    public void setRightImage(Drawable drawable) {
        rightImage.setImageDrawable(drawable);
    }

    /**
     * 设置是否获取焦点
     *
     * @param focus 是否获取焦点
     */
    public void setItemFocus(boolean focus) {
        rootView.setFocusable(focus);
        rootView.setFocusableInTouchMode(focus);
    }

    /**
     * 设置点击监听
     *
     * @param onItemClickListener 监听
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

}

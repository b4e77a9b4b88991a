/*
 * Describes one menu row: an optional left and right drawable, a name given either as a string
 * resource or as a literal string, and an optional description. The resource-id constructors chain
 * down to the four-argument one, filling -1 for an absent icon and null for an absent description.
 * The getters resolve drawables and the name against a Context only when asked.
 */
package com.obbetix.common.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class MenuModel {
    /**
     * -1 means no icon, and the drawable getters then return null instead of calling
     * ContextCompat.
     */
    @DrawableRes
    private int mLeftDrawableId = -1;//左侧图标ID
    @StringRes
    private int mMenuNameId;//菜单名称ID
    @DrawableRes
    private int mRightDrawableId = -1;//右侧图标ID
    private String mMenuDesc;
    private String mMenuName;

    public MenuModel(@StringRes int mMenuNameId) {
        this(-1, mMenuNameId);
    }

    public MenuModel(@DrawableRes int mLeftDrawableId, @StringRes int mMenuNameId) {
        this(mLeftDrawableId, mMenuNameId, null);
    }

    /**
     * Passing null as the third argument selects this String overload rather than the int one.
     */
    public MenuModel(@DrawableRes int mLeftDrawableId, @StringRes int mMenuNameId,
                     String mMenuDesc) {
        this(mLeftDrawableId, mMenuNameId, mMenuDesc, -1);
    }

    public MenuModel(@DrawableRes int mLeftDrawableId, @StringRes int mMenuNameId,
                     @DrawableRes int mRightDrawableId) {
        this(mLeftDrawableId, mMenuNameId, null, mRightDrawableId);
    }

    public MenuModel(@DrawableRes int mLeftDrawableId, @StringRes int mMenuNameId,
                     String mMenuDesc, @DrawableRes int mRightDrawableId) {
        this.mLeftDrawableId = mLeftDrawableId;
        this.mMenuNameId = mMenuNameId;
        this.mMenuDesc = mMenuDesc;
        this.mRightDrawableId = mRightDrawableId;
    }

    /**
     * Only the literal name is set, so the name id stays 0 and both icons keep -1 from their
     * initializers.
     */
    public MenuModel(String name) {
        this.mMenuName = name;
    }

    public int getLeftDrawableId() {
        return mLeftDrawableId;
    }

    public int getMenuNameId() {
        return mMenuNameId;
    }

    public int getRightDrawableId() {
        return mRightDrawableId;
    }

    public Drawable getLeftDrawable(Context context) {
        return mLeftDrawableId != -1 ? ContextCompat.getDrawable(context, mLeftDrawableId) : null;
    }

    public String getMenuName(Context context) {
        // A null or empty literal falls back to the resource, so a model built from a String needs
        // a non-empty name because its resource id is 0.
        return TextUtils.isEmpty(mMenuName) ? context.getString(mMenuNameId) : mMenuName;
    }

    public String getMenuDesc() {
        return mMenuDesc;
    }

    public Drawable getRightDrawable(Context context) {
        return mRightDrawableId != -1 ? ContextCompat.getDrawable(context, mRightDrawableId) : null;
    }

}

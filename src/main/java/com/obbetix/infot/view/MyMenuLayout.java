/*
 * setMenuList rebuilds one row per model. Each row's click handler saves the old index, moves the
 * selection to its own index and then tells the listener both. currentKeyIndex is the only
 * selection state; setCurrentKeyIndex writes it, and getCurrentId and requestFocus read it.
 * getCurrentId works only while that index lies within the list.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obbetix.common.bean.MenuModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical menu: one MenuItemLayout row per MenuModel, the current row marked as selected. Only a
 * row click reports a change; setCurrentKeyIndex moves the mark silently.
 */
public class MyMenuLayout extends LinearLayout {
    private final List<MenuModel> menuList = new ArrayList<>();
    private int currentKeyIndex;
    private MenuChangedListener menuChangedListener;

    public MyMenuLayout(Context context) {
        this(context, null);
    }

    public MyMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setMenuList(List<MenuModel> list, int selected) {
        removeAllViews();
        menuList.clear();
        // A copy is kept, so later changes to the caller's list do not change what getCurrentId
        // returns.
        menuList.addAll(list);
        for (int i = 0; i < list.size(); i++) {
            MenuModel model = list.get(i);
            MenuItemLayout item = new MenuItemLayout(getContext());
            item.setLeftImage(model.getLeftDrawable(getContext()));
            item.setItemName(model.getMenuName(getContext()));
            item.setItemDesc(model.getMenuDesc());
            item.setRightImage(model.getRightDrawable(getContext()));
            // Captured per row, so each click handler reports its own position.
            final int index = i;
            item.setOnItemClickListener(new MenuItemLayout.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    // Read before setCurrentKeyIndex overwrites it; clicking the row that is
                    // already selected reports the same index twice, for example onMenuChanged(2,
                    // 2).
                    int lastIndex = currentKeyIndex;
                    setCurrentKeyIndex(index);
                    if (menuChangedListener != null) {
                        menuChangedListener.onMenuChanged(lastIndex, index);
                    }
                }
            });
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // An index outside the rows leaves no row selected; with such an index, or an empty list,
        // getCurrentId throws IndexOutOfBoundsException.
        setCurrentKeyIndex(selected);
    }

    public void setCurrentKeyIndex(int index) {
        currentKeyIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Clears every other row, so at most one row ends selected.
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getCurrentKeyIndex() {
        return currentKeyIndex;
    }

    /**
     * The string resource id of the current entry's name, e.g. R.string.menu_ad.
     */
    public int getCurrentId() {
        return menuList.get(currentKeyIndex).getMenuNameId();
    }

    /**
     * Focus goes to the selected row, so opening the menu starts from the current entry.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        View row = getChildAt(currentKeyIndex);
        // Falls back to the normal focus search when there is no row at the index, the menu is not
        // visible, or the row does not take focus.
        if (row != null && getVisibility() == VISIBLE && row.requestFocus()) {
            return true;
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    public void setOnMenuChangedListener(MenuChangedListener listener) {
        this.menuChangedListener = listener;
    }

    public interface MenuChangedListener {
        void onMenuChanged(int lastIdx, int curIdx);
    }
}

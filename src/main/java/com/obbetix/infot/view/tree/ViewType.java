package com.obbetix.infot.view.tree;

/**
 * The value is inflated as a layout resource, so it must be a layout id.
 */
public interface ViewType {

    /**
     * Gets view type.
     * Same as {@link android.support.v7.widget.RecyclerView.Adapter#getItemViewType(int)}
     * @return View type (LayoutId)
     */
    int getViewType();


}

/*
 * Base for per-view-type binders; TreeAdapter picks one by getViewType to create each holder and
 * bind each TreeNode.
 */
package com.obbetix.infot.view.tree;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class NodeBinder<VH extends RecyclerView.ViewHolder> implements ViewType {

    public abstract VH createHolder(View itemView);

    public abstract void bindNode(VH holder, int position, TreeNode node);

    public static class NodeHolder extends RecyclerView.ViewHolder {

        public NodeHolder(View itemView) {
            super(itemView);
        }
    }
}

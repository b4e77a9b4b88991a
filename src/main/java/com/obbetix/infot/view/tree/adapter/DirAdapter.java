/*
 * Binds directory nodes of a tree list to rows. Each row shows the node's name and an arrow that
 * points right when collapsed, turns 90 degrees when expanded and is hidden for leaves. The node
 * content must be a DirItem and the holder a DirViewHolder, because both are cast.
 */
package com.obbetix.infot.view.tree.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.infot.R;
import com.obbetix.infot.view.tree.NodeBinder;
import com.obbetix.infot.view.tree.TreeNode;
import com.obbetix.infot.view.tree.model.DirItem;

public class DirAdapter extends NodeBinder {
    @Override
    public RecyclerView.ViewHolder createHolder(View itemView) {
        return createDirViewHolder(itemView);
    }

    @Override
    public void bindNode(RecyclerView.ViewHolder holder, int position, TreeNode node) {
        bindDirViewHolder((DirViewHolder) holder, position, node);
    }

    public DirViewHolder createDirViewHolder(View view) {
        return new DirViewHolder(view);
    }

    public void bindDirViewHolder(DirViewHolder holder, int position, TreeNode node) {
        // Rotation is reset because a recycled holder keeps the rotation of the node it showed
        // before.
        holder.arrow.setRotation(0);
        holder.arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_18dp);
        int rotateDegree = node.isExpanded() ? 90 : 0;
        holder.arrow.setRotation(rotateDegree);
        DirItem item = (DirItem) node.getContent();
        holder.name.setText(item.getName());
        if (node.isLeaf()) {
            // INVISIBLE rather than GONE keeps the arrow's space, so leaf names stay aligned with
            // the names in other rows.
            holder.arrow.setVisibility(View.INVISIBLE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getViewType() {
        // Matches the layout id that DirItem reports as its view type.
        return R.layout.item_dir;
    }

    public static class DirViewHolder extends NodeHolder {
        private ImageView arrow;
        private TextView name;


        public DirViewHolder(View itemView) {
            super(itemView);
            arrow = itemView.findViewById(R.id.iv_arrow);
            name = itemView.findViewById(R.id.tv_name);
        }

        public ImageView getArrow() {
            return arrow;
        }
    }
}

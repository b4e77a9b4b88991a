/*
 * Binds file nodes of a tree list to rows that show only the item's name. Node content must be a
 * FileItem, since it is cast when binding.
 */
package com.obbetix.infot.view.tree.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbetix.infot.R;
import com.obbetix.infot.view.tree.NodeBinder;
import com.obbetix.infot.view.tree.TreeNode;
import com.obbetix.infot.view.tree.model.FileItem;

public class FileAdapter extends NodeBinder {
    @Override
    public RecyclerView.ViewHolder createHolder(View itemView) {
        return createFileViewHolder(itemView);
    }

    @Override
    public void bindNode(RecyclerView.ViewHolder holder, int position, TreeNode node) {
        bindFileViewHolder((FileViewHolder) holder, position, node);
    }

    public FileViewHolder createFileViewHolder(View view) {
        return new FileViewHolder(view);
    }

    public void bindFileViewHolder(FileViewHolder holder, int position, TreeNode node) {
        FileItem item = (FileItem) node.getContent();
        holder.name.setText(item.getName());
    }

    @Override
    public int getViewType() {
        // Same layout id that FileItem reports, so the model and this binder agree on the view
        // type.
        return R.layout.item_file;
    }

    /**
     * Unlike DirViewHolder, this holder is an inner, non-static class, so each instance keeps a
     * reference to its FileAdapter.
     */
    public class FileViewHolder extends NodeHolder {
        public TextView name;

        public FileViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}

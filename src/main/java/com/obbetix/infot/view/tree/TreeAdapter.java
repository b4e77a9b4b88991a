/*
 * Shows a tree of TreeNode objects as a flat RecyclerView list. visibleNodes holds the rows in
 * display order: the constructor flattens each root plus the descendants of expanded nodes, and
 * row clicks insert or remove a node's subtree in that list and notify the matching range. Each
 * node's content supplies a view type that serves both as the layout to inflate and as the key
 * that selects the NodeBinder, which creates and fills the holder. An optional OnNodeListener can
 * consume clicks and receives IS_EXPAND payload updates.
 */
package com.obbetix.infot.view.tree;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnNodeListener listener;
    /** Nodes currently shown, in display order */
    private List<TreeNode> visibleNodes;
    /**
     * Matched to rows by getViewType; the list must not be empty, since onCreateViewHolder falls
     * back to its first entry.
     */
    private final List<? extends NodeBinder> binders;
    /** Whether expanded children are collapsed too when their parent collapses */
    private boolean collapseChildren;
    /** Indent per level, in pixels */
    private int indentWidth = 30;

    public TreeAdapter(List<TreeNode> nodes, List<? extends NodeBinder> binders) {
        visibleNodes = new ArrayList<>();
        if (nodes != null) {
            addVisibleNodes(nodes);
        }
        this.binders = binders;
    }

    /**
     * Depth-first: each node is added before its children, and children are added only under
     * expanded non-leaf nodes, so collapsed subtrees stay out of the list.
     */
    private void addVisibleNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode node : nodes) {
                visibleNodes.add(node);
                if (!node.isLeaf() && node.isExpanded()) {
                    addVisibleNodes(node.getChildren());
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return visibleNodes.get(position).getContent().getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The view type is used directly as a layout resource id.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // A single binder serves every type. With several binders, the first whose type matches is
        // used, and the first binder is the fallback.
        if (binders.size() == 1) {
            return binders.get(0).createHolder(v);
        }
        for (NodeBinder binder : binders) {
            if (binder.getViewType() == viewType) {
                return binder.createHolder(v);
            }
        }
        return binders.get(0).createHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is read, and it is cast to a Bundle; an IS_EXPAND entry is
        // forwarded to the listener. The super call then falls through to the full bind below, so
        // indent, click handler and binder all run as well.
        if (payloads != null && !payloads.isEmpty()) {
            Bundle bundle = (Bundle) payloads.get(0);
            for (String key : bundle.keySet()) {
                switch (key) {
                    case "IS_EXPAND":
                        if (listener != null)
                            listener.onExpandChanged(bundle.getBoolean(key), holder);
                        break;
                }
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Indent is level times indentWidth, so level 2 gives 60 px at the start edge. The
        // relative form follows right-to-left layouts on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            holder.itemView.setPaddingRelative(
                    visibleNodes.get(position).getLevel() * indentWidth, 3, 3, 3);
        } else {
            holder.itemView.setPadding(visibleNodes.get(position).getLevel() * indentWidth, 3, 3, 3);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The node is looked up by the holder's current layout position rather than the
                // bound position, because inserts and removes shift rows after binding.
                TreeNode node = visibleNodes.get(holder.getLayoutPosition());
                // ignore clicks within 500 ms of the previous one
                try {
                    // The tag holds the last click time. On the first click the tag is null, so
                    // the unboxing cast throws and the catch stores the time, letting the click go
                    // through.
                    long valueTag = (long) holder.itemView.getTag();
                    long timeInterval = System.currentTimeMillis() - valueTag;
                    if (timeInterval < 500) {
                        // double click, return
                        return;
                    }
                } catch (Exception e) {
                    holder.itemView.setTag(System.currentTimeMillis());
                }
                holder.itemView.setTag(System.currentTimeMillis());
                // A listener that returns true has handled the click itself. Otherwise leaf and
                // disabled nodes are ignored, and any other node toggles.
                if (listener == null || !listener.onNodeClick(node, holder)) {
                    if (node.isLeaf()) return;
                    if (node.isDisabled()) return;
                    boolean expanded = node.isExpanded();
                    // Children go directly after the node's own row.
                    int indexStart = visibleNodes.indexOf(node) + 1;
                    if (!expanded) {
                        int insertChildren = insertChildren(node, indexStart);
                        notifyItemRangeInserted(indexStart, insertChildren);
                    } else {
                        int removeChildren = removeChildren(node, true);
                        notifyItemRangeRemoved(indexStart, removeChildren);
                    }
                }
            }
        });

        // Every binder whose type matches the row binds it, not only the first.
        for (NodeBinder binder : binders) {
            if (binder.getViewType() == visibleNodes.get(position).getContent().getViewType()) {
                //noinspection unchecked
                binder.bindNode(holder, position, visibleNodes.get(position));
            }
        }
    }

    /**
     * Inserts the children at indexStart, plus the rows under expanded children, recursively, and
     * returns the total inserted. For example, children A (expanded, with two leaves) and B at
     * indexStart 5 put A at 5, A's leaves at 6 and 7 and B at 8, and return 4. The node is marked
     * expanded at the end.
     */
    private int insertChildren(TreeNode node, int indexStart) {
        int count = 0;
        for (Object n : node.getChildren()) {
            visibleNodes.add(count + indexStart, (TreeNode) n);
            ++count;
            TreeNode c = (TreeNode) n;
            count += c.isExpanded() ? insertChildren(c, count + indexStart) : 0;
        }
        if (!node.isExpanded()) node.toggleExpanded();
        return count;
    }

    /**
     * Removes a node's direct children and, for expanded children, their visible descendants, and
     * returns the count for notifyItemRangeRemoved. Only the top call toggles its own node. With
     * collapseChildren false, inner nodes keep their expanded flag, so reopening the parent
     * restores them.
     */
    private int removeChildren(TreeNode node, boolean toggleChild) {
        int count = 0;
        if (node.isLeaf()) return count;
        List<TreeNode> children = node.getChildren();
        count += children.size();
        visibleNodes.removeAll(children);
        for (TreeNode n : children) {
            if (n.isExpanded()) {
                if (collapseChildren) {
                    n.toggleExpanded();
                }
                count += removeChildren(n, false);
            }
        }
        if (toggleChild) {
            node.toggleExpanded();
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return visibleNodes == null ? 0 : visibleNodes.size();
    }

    public void setListener(OnNodeListener listener) {
        this.listener = listener;
    }

    /**
     * onNodeClick returns true to stop the default expand or collapse.
     */
    public interface OnNodeListener {

        void onExpandChanged(boolean isExpand, RecyclerView.ViewHolder holder);

        boolean onNodeClick(TreeNode node, RecyclerView.ViewHolder holder);
    }

}

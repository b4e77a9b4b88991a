/*
 * Provides a RecyclerView adapter over a list the caller passes in, where every row is inflated
 * from one layout resource and filled by a subclass's bindItem. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which forward to createItemViewHolder and
 * bindViewHolder. Binding first lets the subclass fill the row, then attaches click and long-click
 * handlers if those listeners are set. ItemViewHolder caches child views by id. The constructor
 * stores the given list itself, so later changes to that list show up in getItemCount and binding.
 */
package com.obbetix.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbetix.common.util.ClickUtils;

import java.util.List;

/**
 * Subclasses implement only bindItem, and every row uses the same layout because viewType is
 * ignored.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    final int layoutId;
    private static final String TAG = BaseRecyclerAdapter.class.getSimpleName();
    protected Context context;
    /**
     * getItemCount reads this list's size, so it must not be null.
     */
    protected List<T> data;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public BaseRecyclerAdapter(Context context, List<T> data, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.data = data;
        this.layoutId = layoutId;
    }

    /**
     * Inflating against the parent with attachToRoot false applies the layout's params while
     * leaving RecyclerView to add the view itself.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new ItemViewHolder(view);
    }

    /**
     * A listener is attached only if it is non-null at bind time, so a row bound before a listener
     * is set gets no handler until it is bound again.
     */
    public void bindViewHolder(final ItemViewHolder holder, int position) {
        bindItem(holder, data.get(position), position);
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fast repeats reported by ClickUtils are dropped, and the position is read at
                    // click time so it reflects where the holder sits now.
                    if (!ClickUtils.isFastClick()) {
                        itemClickListener.onItemClick(v, holder.getLayoutPosition());
                    }
                }
            });
        }
        if (itemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true marks the long press as consumed whenever a long-click
                    // listener exists.
                    boolean isHandle = false;
                    if (itemLongClickListener != null) {
                        isHandle = true;
                    }
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(v, holder.getLayoutPosition());
                    }
                    return isHandle;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * The data argument is the list element at position, and holder.findView fetches the row's
     * children.
     */
    public abstract void bindItem(final ItemViewHolder holder, T data, int position);

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        /**
         * A lookup that finds nothing stores null, which reads as a miss, so it is searched again
         * on every call.
         */
        private final SparseArray<View> views = new SparseArray<>();

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }

        /**
         * The cast is unchecked, so asking for the wrong view type fails with ClassCastException
         * at the caller's assignment.
         */
        public <T extends View> T findView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = rootView.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }

        public View getItemView() {
            return rootView;
        }
    }


    /**
     * This affects only rows bound after the call.
     */
    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder can only return ItemViewHolder.
        bindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}

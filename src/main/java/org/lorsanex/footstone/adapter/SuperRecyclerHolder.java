/*
 * Holds one RecyclerView row: the constructor wraps itemView in a ViewHolderHelper that points
 * back at this holder, and registers the holder as the click and long-click listener of the row's
 * root view. Clicks on that root go to the item listeners given at creation, along with the
 * holder's layout position.
 */
package org.lorsanex.footstone.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.lorsanex.footstone.adapter.listener.OnItemClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemLongClickListener;

/**
 * RecyclerView 万能ViewHolder
 *
 */
public class SuperRecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    //ViewHolder
    private ViewHolderHelper viewHolderHelper;
    //条目 监听器
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public SuperRecyclerHolder(View itemView) {
        this(itemView, null, null);
    }

    public SuperRecyclerHolder(View view, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener) {
        super(view);
        viewHolderHelper = new ViewHolderHelper(itemView);
        viewHolderHelper.setRecyclerViewHolder(this);
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }


    public ViewHolderHelper getViewHolderHelper() {
        return viewHolderHelper;
    }


    /**
     * ViewHolder点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Fires only when the clicked view's id equals the root view's id, and only if a click
        // listener was given.
        if (v.getId() == itemView.getId()) {// 点击了itemView 而非 viewType布局
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }


    /**
     * ViewHolder长按
     *
     * @param v
     * @return
     */
    @Override
    public boolean onLongClick(View v) {
        // The listener's own result decides whether the long press is consumed.
        if (v.getId() == itemView.getId()) {// 点击了itemView 而非 viewType布局
            if (itemLongClickListener != null) {
                return itemLongClickListener.onItemLongClick(v, getLayoutPosition());
            }
        }
        // Without a listener or a matching id, false tells Android the long press was not
        // consumed.
        return false;
    }
}

package org.lorsanex.footstone.adapter.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe of a row; positions are data indexes.
 */
public interface OnItemSwipeListener {
    void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int pos);

    /**
     * The swipe gesture ended, whether or not the row was removed.
     */
    void clearView(RecyclerView.ViewHolder viewHolder, int pos);

    /**
     * Called before the row is removed from the data.
     */
    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int pos);
}

package org.lorsanex.footstone.adapter.listener;

/**
 * The loading row was bound: time to load the next page.
 */
public interface OnLoadMoreListener {
    void onLoadMoreClick();
}

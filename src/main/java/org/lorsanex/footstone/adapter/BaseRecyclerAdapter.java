/*
 * Fixes SuperRecyclerAdapter's holder type to SuperRecyclerHolder, so a subclass only passes a
 * context and a row layout id to the constructor.
 */
package org.lorsanex.footstone.adapter;

import android.content.Context;
import android.view.View;

import org.lorsanex.footstone.adapter.listener.OnItemClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemLongClickListener;

/**
 * The app's adapter base: rows are SuperRecyclerHolders; subclasses bind data in setItemData.
 */
public abstract class BaseRecyclerAdapter<M> extends SuperRecyclerAdapter<SuperRecyclerHolder, M> {

    public BaseRecyclerAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    protected SuperRecyclerHolder getRecyclerHolder(View view, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener) {
        // Each new holder gets the row view together with the adapter's click and long-click
        // listeners.
        return new SuperRecyclerHolder(view, itemClickListener, itemLongClickListener);
    }
}

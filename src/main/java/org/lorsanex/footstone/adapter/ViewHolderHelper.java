/*
 * Wraps one row's root view. getView finds a child by id once and caches it, and the text,
 * visibility and image setters all go through that cache. setRecyclerViewHolder must be called
 * before a registered child is clicked, because the click handlers read the holder's layout
 * position when the click happens. A child long-click listener must be set before
 * setItemChildClickListener for long clicks on that child to be wired. The child click listener,
 * by contrast, is read at click time and may be set at any point.
 */
package org.lorsanex.footstone.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.lorsanex.footstone.adapter.listener.OnItemChildClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemChildLongClickListener;

/**
 * Finds and sets the views of one row, and passes clicks on its registered children to the
 * child listeners.
 */
public class ViewHolderHelper {

    /**
     * Cache keyed by view id. A miss stores whatever findViewById returned, including null, and a
     * stored null reads as a miss, so an id with no view is searched again on each call.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;
    private RecyclerView.ViewHolder viewHolder;
    private OnItemChildClickListener itemChildClickListener;
    private OnItemChildLongClickListener itemChildLongClickListener;

    public ViewHolderHelper(View convertView) {
        this.convertView = convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked cast: asking for the wrong view type fails with a ClassCastException at the
        // caller's assignment, for example setText on an ImageView id.
        return (T) view;
    }

    public void setText(int id, CharSequence text) {
        TextView textView = getView(id);
        textView.setText(text);
    }

    /**
     * VISIBLE when visible is true, otherwise GONE.
     */
    public void setVisibility(int id, boolean visible) {
        getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVisibility(boolean visible, int... ids) {
        // An empty ids array changes nothing.
        for (int id : ids) {
            setVisibility(id, visible);
        }
    }

    public void setImageResource(int id, int res) {
        ImageView imageView = getView(id);
        imageView.setImageResource(res);
    }

    /**
     * Clicks on the child go to the child click listener, read when the click happens, with the
     * row's layout position. Long clicks are wired too when a child long-click listener is set.
     */
    public void setItemChildClickListener(int id) {
        View child = getView(id);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemChildClickListener != null) {
                    // The position is read from viewHolder on each click, so it follows moves of
                    // the row.
                    itemChildClickListener.onItemChildClick(v, viewHolder.getLayoutPosition());
                }
            }
        });
        // This is checked once, when the child is wired. A long-click listener set afterwards does
        // not reach a child that was already wired.
        if (itemChildLongClickListener != null) {
            child.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Checks again at click time. It returns false, leaving the long click
                    // unconsumed, when no listener is present.
                    return itemChildLongClickListener != null
                            && itemChildLongClickListener.onItemChildLongClick(v, viewHolder.getLayoutPosition());
                }
            });
        }
    }

    public void setOnItemChildClickListener(OnItemChildClickListener itemChildClickListener) {
        this.itemChildClickListener = itemChildClickListener;
    }

    public void setOnItemChildLongClickListener(OnItemChildLongClickListener itemChildLongClickListener) {
        this.itemChildLongClickListener = itemChildLongClickListener;
    }

    public void setRecyclerViewHolder(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}

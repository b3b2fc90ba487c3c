package org.lorsanex.footstone.adapter.listener;

import android.view.View;

/**
 * Long click on a whole row; return true to consume it.
 */
public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position);
}

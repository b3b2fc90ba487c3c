package org.lorsanex.footstone.adapter.listener;

import android.view.View;

/**
 * Long click on a child view of a row; return true to consume it.
 */
public interface OnItemChildLongClickListener {
    boolean onItemChildLongClick(View view, int position);
}

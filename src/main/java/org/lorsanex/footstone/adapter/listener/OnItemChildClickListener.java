package org.lorsanex.footstone.adapter.listener;

import android.view.View;

/**
 * Click on a child view of a row; position is the row's layout position.
 */
public interface OnItemChildClickListener {
    void onItemChildClick(View view, int position);
}

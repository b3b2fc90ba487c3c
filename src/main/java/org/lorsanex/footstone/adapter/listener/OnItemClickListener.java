package org.lorsanex.footstone.adapter.listener;

import android.view.View;

/**
 * Click on a whole row; position is the row's layout position.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}

/*
 * Adds a one-pixel divider under each row of a RecyclerView except the adapter's last item.
 * getItemOffsets reserves that pixel below the row, and onDraw paints a rectangle into the
 * reserved space with the shared Paint, so both methods must agree on HEIGHT and on which
 * positions they skip. setColor changes the Paint used by later draws.
 */
package org.lorsanex.footstone.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a 1px line between the rows of a vertical list, in the colour given to setColor.
 */
public class BaseRecyclerDivider extends RecyclerView.ItemDecoration {

    /**
     * Divider thickness in pixels, used both for the reserved offset and for the height of the
     * drawn rectangle.
     */
    private static final int HEIGHT = 1;
    private final Paint paint = new Paint();

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Room for the line below every row but the last.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, HEIGHT);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Same rule as getItemOffsets: the adapter's last position gets no line, so no line is
            // drawn where no space was reserved.
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin and follows its current vertical
            // translation, so it moves with a row while the row animates. For example, bottom 200,
            // margin 8 and translation 4.6 give a top of 200 + 8 + 5 = 213.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + HEIGHT, paint);
        }
    }
}

/*
 * Forwards an ItemTouchHelper's drag and swipe gestures to a BaseRecyclerAdapter, turning the
 * helper's start, move, swipe and clear callbacks into matching adapter calls. The action that
 * began the current gesture is kept in one field between onSelectedChanged and clearView, so the
 * adapter learns which kind of gesture is ending. Swipe is allowed only when the adapter says so,
 * and drag is not begun by long press.
 */
package org.lorsanex.footstone.adapter.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;

public class ItemDragAndSwipeCallback extends ItemTouchHelper.Callback{

    /**
     * Set when a drag or swipe is selected and reset to idle in clearView, which needs it because
     * it is not told which action ended.
     */
    private int dragState = ItemTouchHelper.ACTION_STATE_IDLE;

    private BaseRecyclerAdapter adapter;

    public ItemDragAndSwipeCallback(BaseRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return adapter.isItemSwipeEnable();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG ) {
            adapter.onItemDragStart(viewHolder);
            dragState = actionState;
        }else if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            adapter.onItemSwipeStart(viewHolder);
            dragState = actionState;
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A gesture that was neither a drag nor a swipe causes no adapter call here.
        if(dragState == ItemTouchHelper.ACTION_STATE_DRAG){
            adapter.onItemDragEnd(viewHolder);
        }else if(dragState == ItemTouchHelper.ACTION_STATE_SWIPE){
            adapter.onItemSwipeClear(viewHolder);
        }
        // Resetting here keeps a later gesture from being reported with the wrong end callback.
        dragState = ItemTouchHelper.ACTION_STATE_IDLE;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT
                | ItemTouchHelper.RIGHT;
        // Items can be dragged in all four directions but swiped only toward the end edge.
        final int swipeFlags = ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // A drop onto an item of another view type is refused, so onMoved and the adapter's moving
        // callback run only between items of the same type.
        return source.getItemViewType() == target.getItemViewType();
    }

    @Override
    public void onMoved(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder,
                        int fromPos, @NonNull final RecyclerView.ViewHolder target, int toPos, int x, int y) {

        adapter.onItemDragMoving(viewHolder, target);

    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemSwiped(viewHolder);
    }

    @Override
    public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // An item needs to travel only a tenth of its size over a neighbour to count as moved.
        return .1f;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // An item must travel 70% of its size before it counts as swiped.
        return .7f;
    }
}

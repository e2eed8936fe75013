package com.misalia.messefrankfurt.helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports drags and swipes of list rows to an {@link ItemTouchHelperAdapter}. The directions
 * allowed for each are given once in the constructor and hold for every row.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final int MOVE_UP = ItemTouchHelper.UP;
    public static final int MOVE_DOWN = ItemTouchHelper.DOWN;
    public static final int MOVE_LEFT = ItemTouchHelper.LEFT;

    private final ItemTouchHelperAdapter mAdapter;
    private final int mDragFlags;
    private final int mSwipeFlags;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter, int dragFlags, int swipeFlags) {
        mAdapter = adapter;
        mDragFlags = dragFlags;
        mSwipeFlags = swipeFlags;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(mDragFlags, mSwipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * Receives the moves and dismissals of rows, by adapter position.
     */
    public interface ItemTouchHelperAdapter {

        /**
         * Returns true if the item was moved; by default nothing moves.
         */
        default boolean onItemMove(int fromPosition, int toPosition) {
            return false;
        }

        void onItemDismiss(int position);
    }
}

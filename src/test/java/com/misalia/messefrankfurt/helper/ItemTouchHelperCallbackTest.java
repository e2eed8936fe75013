/*
 * Puts the sample exhibitors into a sticky-header adapter in a tall list, attaches an
 * ItemTouchHelper driven by ItemTouchHelperCallback with the drag and swipe flags under test, and
 * sends synthetic touch events straight to the RecyclerView. The adapter hooks record each move
 * and dismiss in mCalls and apply it to mItems, so a test can check both the calls and the
 * resulting order. show must run before touch, which needs the laid-out list, and every event of
 * one gesture shares mDownTime.
 */
package com.misalia.messefrankfurt.helper;

import static com.misalia.messefrankfurt.model.SampleData.ids;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SampleData;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rows dragged and swiped by touch, as on the watch list's reorder screen and the pinned Near messages, in the directions given. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ItemTouchHelperCallbackTest
{
    /**
     * Each call the helper made, as "move from to" or "dismiss position", in call order.
     */
    private final List<String> mCalls = new ArrayList<>();
    private List<IListContent> mItems;
    private ListContentStickyViewAdapter<IListContent> mAdapter;
    private RecyclerView mList;
    private long mDownTime;

    private void show(int dragFlags, int swipeFlags) throws Exception
    {
        // The hooks below swap and remove entries in this list, so the adapter shows the changed
        // order.
        mItems = new ArrayList<>(SampleData.exhibitors());
        mAdapter = new ListContentStickyViewAdapter<>(SampleData.app(), mItems, null, R.layout.list_item_exhibitor, Color.RED);
        mList = ListContentStickyViewAdapterTest.show(mAdapter, null);
        // The two numbers after the hooks are the drag and the swipe directions that the callback
        // accepts.
        new ItemTouchHelper(new ItemTouchHelperCallback(new ItemTouchHelperCallback.ItemTouchHelperAdapter()
        {
            @Override
            public boolean onItemMove(int fromPosition, int toPosition)
            {
                mCalls.add("move " + fromPosition + " " + toPosition);
                // The list changes before the notify, so the rebound rows read the new order.
                Collections.swap(mItems, fromPosition, toPosition);
                mAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onItemDismiss(int position)
            {
                mCalls.add("dismiss " + position);
                mItems.remove(position);
                mAdapter.notifyItemRemoved(position);
            }
        }, dragFlags, swipeFlags)).attachToRecyclerView(mList);
    }

    /** A finger on the middle of the row, held (long enough for a drag, or not), moved by (dx, dy) in steps, and lifted. */
    private void touch(int position, boolean hold, float dx, float dy)
    {
        View row = mList.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getWidth() / 2f;
        // getTop is relative to the RecyclerView, the same frame in which the events are
        // dispatched to it.
        float y = row.getTop() + row.getHeight() / 2f;
        mDownTime = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, x, y);
        if (hold)
        {
            // Holding the finger for 800 ms of looper time lets a long press be seen before the
            // first move, which the helper needs to start a drag; without it the moves count as a
            // swipe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        // Ten moves of a tenth each carry the finger past the touch slop step by step and end
        // exactly on (x + dx, y + dy).
        for (int step = 1; step <= 10; step++)
        {
            send(MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
        }
        send(MotionEvent.ACTION_UP, x + dx, y + dy);
        // Lets the settle animation end and the move or dismiss hook run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void send(int action, float x, float y)
    {
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mList.dispatchTouchEvent(event);
        event.recycle();
        // Lets 20 ms of looper time pass between events, so the gesture has a duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void aHeldRowDraggedDownMovesAndARowSwipedLeftIsDismissed() throws Exception
    {
        show(ItemTouchHelperCallback.MOVE_UP | ItemTouchHelperCallback.MOVE_DOWN, ItemTouchHelperCallback.MOVE_LEFT);
        List<String> before = ids(mItems);
        // Example: a drag by 1.2 row heights ends past the middle of row 1, so exactly one move, 0
        // to 1, is expected.
        int rowHeight = mList.getChildAt(0).getHeight();
        touch(0, true, 0, rowHeight * 1.2f);
        assertEquals(Arrays.asList("move 0 1"), mCalls);
        assertEquals(Arrays.asList(before.get(1), before.get(0), before.get(2)), ids(mItems).subList(0, 3));

        // only the directions given count: a swipe to the right leaves the row
        mCalls.clear();
        // Row 2 is still the same row after the drag. Only MOVE_LEFT was given as a swipe
        // direction, so a swipe right by 80% of the width dismisses nothing and the six rows stay.
        touch(2, false, mList.getWidth() * 0.8f, 0);
        assertEquals(6, mItems.size());
        // The same distance to the left is past the swipe threshold and dismisses row 2, leaving
        // five rows.
        touch(2, false, -mList.getWidth() * 0.8f, 0);
        assertEquals(Arrays.asList("dismiss 2"), mCalls);
        assertEquals(5, mItems.size());
    }
}

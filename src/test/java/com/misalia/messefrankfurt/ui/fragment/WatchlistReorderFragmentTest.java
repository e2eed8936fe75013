/*
 * Checks the individual order of the watch list. Choosing "Individual" from a tab's sort menu
 * opens WatchlistReorderFragment, where rows are moved by synthetic long-press drags. Leaving with
 * back discards a drag, while the toolbar button saves it: the tab then shows the new order under
 * the "Individual" sort, and the favourite manager returns the keys in that order. Exhibitors (tab
 * 0) and events (tab 1) keep separate orders. The helpers come from the other fragment tests, so
 * the same host and settle rules apply.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.app;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.current;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.settle;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapText;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.title;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.openWatchList;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.page;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.pin;
import static com.misalia.messefrankfurt.ui.fragment.WatchlistExhibitorFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** the individual order of the watch list, dragged into place on the reorder screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistReorderFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /**
     * tab picks the watch-list page, 0 for exhibitors and 1 for events; both pages have the same
     * sort control.
     */
    private void sortIndividually(int tab) throws Exception
    {
        page(host, tab).findViewById(R.id.sort_border).performClick();
        settle(host);
        tapText(host.topView(), "Individual");
        settle(host);
        assertTrue(current(host) instanceof WatchlistReorderFragment);
    }

    /** A finger holds the row and drags it down by the given number of rows, then lets go. */
    private RecyclerView drag(int row, int rows)
    {
        // The reorder screen has its own list, so it is found through the activity rather than
        // through a tab page.
        RecyclerView list = host.activity.findViewById(R.id.watchList);
        // getChildAt counts attached child views, so row is a position on screen; it equals the
        // adapter position only while the list is scrolled to the top.
        View view = list.getChildAt(row);
        float x = view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        // Every event of the gesture shares this downTime, so DOWN, the MOVEs and UP read as one
        // touch sequence.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper 700 ms with the finger still down lets the long-press delay
        // pass, which is what starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Each step moves 0.11 row heights per row. For rows = 2 and a 100 px row, y grows by 22
        // px per step and reaches 220 px, which is 1.1 times the target distance, so the row
        // clearly passes into its new slot.
        for (int step = 1; step <= 10; step++)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * rows * view.getHeight() * 0.11f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // UP is sent at the final offset of the last move, so the row is dropped where it was
        // dragged to.
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + rows * view.getHeight() * 1.1f, 0));
        // Lets the drop animation and adapter updates finish before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return list;
    }

    @Test
    public void draggedRowsKeepTheirOrderOnceDone() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        // Three exhibitors and two events are pinned. Before any drag, the exhibitors show in
        // alphabetical order.
        pin("ex-kettleworth", "ex-marigoldia", "ex-quillbrook", "ev-knit-talk", "ev-circular-panel");
        openWatchList(host, DialogInterface.BUTTON_NEGATIVE);

        // back without Done leaves the order as it was
        sortIndividually(0);
        assertEquals("Reorder exhibitors", title(host));
        // Dragging the first row down one place puts Marigoldia above Kettleworth on the reorder
        // screen itself.
        List<String> dragged = AppHost.texts(drag(0, 1));
        assertTrue(dragged.indexOf("Marigoldia Accessories") < dragged.indexOf("Kettleworth & Loom"));
        // Back leaves without Done, so the tab still shows the alphabetical order.
        host.activity.onBackPressed();
        settle(host);
        assertEquals(Arrays.asList("null: Kettleworth & Loom", "null: Marigoldia Accessories", "null: Quillbrook Knitwear"),
                rows(page(host, 0).findViewById(R.id.exhibitorsList)));

        sortIndividually(0);
        // Dragging the first row down two places moves Kettleworth from the top to the bottom,
        // giving Marigoldia, Quillbrook, Kettleworth.
        drag(0, 2);
        host.screenshot("watch_list_reorder");
        // The toolbar button is Done: it saves the dragged order and returns to the tabs.
        host.activity.findViewById(R.id.toolbarButton).performClick();
        settle(host);
        assertTrue(current(host) instanceof WatchListTabsFragment);
        assertEquals("Individual", AppHost.texts(page(host, 0)).get(0));
        assertEquals(Arrays.asList("null: Marigoldia Accessories", "null: Quillbrook Knitwear", "null: Kettleworth & Loom"),
                rows(page(host, 0).findViewById(R.id.exhibitorsList)));
        // The order is stored as the "Exhibitor" watch-list keys, so it outlives the reorder
        // screen.
        assertEquals(Arrays.asList("ex-marigoldia", "ex-quillbrook", "ex-kettleworth"), app().getFavoriteManager().getWatchListKeys("Exhibitor"));

        // the events have an order of their own, here against their time
        sortIndividually(1);
        assertEquals("Reorder events", title(host));
        drag(0, 1);
        host.activity.findViewById(R.id.toolbarButton).performClick();
        settle(host);
        // The saved event order puts the later day first. Each row still shows its own day as its
        // section.
        assertEquals(Arrays.asList("Wed, 3/17/27: Circular Fabrics Panel", "Tue, 3/16/27: Knitwear Innovations"),
                rows(page(host, 1).findViewById(R.id.eventList)));
        assertEquals("Individual", AppHost.texts(page(host, 1)).get(0));
        // Event keys are stored under "Event", apart from the exhibitor order saved above.
        assertEquals(Arrays.asList("ev-circular-panel", "ev-knit-talk"), app().getFavoriteManager().getWatchListKeys("Event"));
    }
}

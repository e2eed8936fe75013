/*
 * Robolectric tests for the event list screen: row order by time and by programme, the search box,
 * the jump to the next event of the day on a generated data set, pull to refresh, and the ad
 * banner. The class also holds static helpers that EventFilterFragmentTest imports. openTile taps
 * a dashboard tile, waitFor polls until the main activity's visible fragment has the wanted type,
 * tap clicks a text or its nearest clickable ancestor, and column and row read the rows. Each test
 * creates its own AppHost before openEvents, and stop ends that host afterwards. The helpers only
 * see children the RecyclerView has laid out, not every adapter item.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** the event list with its search, sort, jump to today, pull to refresh and ad banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventListFragmentTest
{
    /**
     * Created at the start of each test, before openEvents uses it.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** Taps the dashboard tile with the title and runs until the fragment of the type shows. */
    static <T extends AbstractBaseFragment> T openTile(AppHost host, String title, Class<T> type) throws Exception
    {
        // Only tiles currently laid out as children are searched, so a tile that is not laid out
        // ends in the AssertionError below.
        RecyclerView tiles = host.activity.findViewById(R.id.dashboard_view);
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            View tile = tiles.getChildAt(i);
            if (AppHost.texts(tile).contains(title))
            {
                tile.performClick();
                return waitFor(host, type);
            }
        }
        throw new AssertionError("No tile " + title + ": " + AppHost.texts(tiles));
    }

    static <T extends AbstractBaseFragment> T waitFor(AppHost host, Class<T> type) throws Exception
    {
        // Polls for up to ten seconds, then returns the same visible fragment cast to the type the
        // assertion has just checked.
        assertTrue(host.runUntil(() -> type.isInstance(((MainActivity) host.activity).getVisibleFragment()), 10000));
        return type.cast(((MainActivity) host.activity).getVisibleFragment());
    }

    /** Taps the shown text view with the text, or its nearest clickable parent. */
    static void tap(View root, String text)
    {
        View view = AppHost.find(root, text);
        if (view == null)
        {
            throw new AssertionError("No " + text + " in " + AppHost.texts(root));
        }
        // Climbs until it reaches a clickable view or runs out of View parents. In the second case
        // the topmost View ancestor is clicked even though it is not clickable.
        while (!view.isClickable() && view.getParent() instanceof View)
        {
            view = (View) view.getParent();
        }
        view.performClick();
    }


    /** The text of the view with the id in each row of the list shown. */
    static List<String> column(RecyclerView list, int id)
    {
        List<String> column = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView view = list.getChildAt(i).findViewById(id);
            // Rows without a view of that id, or where it is hidden, are skipped, so the result
            // can be shorter than the row count. The programme-sort test relies on this to see the
            // programme labels vanish.
            if (view != null && view.isShown())
            {
                column.add(view.getText().toString());
            }
        }
        return column;
    }

    private RecyclerView openEvents(int count) throws Exception
    {
        AppHost.grantPermissions();
        host.startAtDashboard();
        openTile(host, "Events", EventListFragment.class);
        RecyclerView list = host.activity.findViewById(R.id.eventList);
        // Checks the adapter's item count rather than laid-out children, because fourteen
        // generated items need not all fit on screen.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000));
        return list;
    }

    @Test
    public void eventsAreListedByTimeSortedAndSearched() throws Exception
    {
        host = new AppHost();
        RecyclerView list = openEvents(4);
        host.screenshot("event_list");
        // In time order the same show title appears at two positions, each in the 10:00 - 11:00
        // slot, as the time column below confirms.
        assertEquals(Arrays.asList("Opening Show: Colours of 2028", "Knitwear Innovations",
                "Opening Show: Colours of 2028", "Circular Fabrics Panel"), column(list, R.id.title));
        assertEquals(Arrays.asList("10:00 - 11:00", "14:00 - 14:45", "10:00 - 11:00", "15:00 - 16:00"), column(list, R.id.time));
        assertTrue(AppHost.texts(host.activity.findViewById(R.id.adContainer)).contains("Ad"));

        host.activity.findViewById(R.id.sort_border).performClick();
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        // The sort dialog offers exactly these three keys, in this order.
        assertEquals(Arrays.asList("Time", "Location", "Programme"), AppHost.texts(host.topView()));
        tap(host.topView(), "Programme");
        // The wait ends once no row shows a visible programme label, which is how this test
        // detects that the programme order is in place.
        assertTrue(host.runUntil(() -> column(list, R.id.program).isEmpty(), 5000));
        host.screenshot("event_list_programme");
        assertEquals("Programme", ((TextView) host.activity.findViewById(R.id.sort_button)).getText().toString());
        assertEquals(Arrays.asList("Opening Show: Colours of 2028", "Opening Show: Colours of 2028",
                "Knitwear Innovations", "Circular Fabrics Panel"), column(list, R.id.title));

        EventListFragment events = (EventListFragment) ((MainActivity) host.activity).getVisibleFragment();
        // The search view is expanded before the query is set. Passing false to setQuery submits
        // nothing, so the list must filter on the text change alone.
        events.getSearchView().setIconified(false);
        events.getSearchView().setQuery("knit", false);
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 5000));
        assertEquals(Arrays.asList("Knitwear Innovations"), column(list, R.id.title));

        // A word that no event holds leaves the list empty and says so
        events.getSearchView().setQuery("zeppelin", false);
        View placeholder = host.activity.findViewById(R.id.placeholderLayout);
        assertTrue(host.runUntil(() -> placeholder.isShown(), 5000));
        host.screenshot("event_list_none");
        assertEquals(0, list.getChildCount());
        assertEquals(Arrays.asList("No events found"), AppHost.texts(placeholder));
    }

    @Test
    public void theListJumpsToTheNextEventToday() throws Exception
    {
        // Builds a JSON array of fourteen events by hand, each with an id, a programme, a title, a
        // location and a start time from start(i).
        StringBuilder events = new StringBuilder("[");
        for (int i = 0; i < 14; i++)
        {
            events.append(i > 0 ? "," : "").append("{\"id\": \"ev-").append(i).append("\", \"program\": \"Talks\", \"title\": \"Talk ")
                    .append(i).append("\", \"startDate\": \"").append(start(i)).append("\", \"location\": \"Hall 3.0\"}");
        }
        // The generated array replaces the events file in the stub server's data before the app
        // starts.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/events.json", events.append("]").toString())));
        RecyclerView list = openEvents(14);
        host.runUntil(() -> list.getChildCount() > 0, 5000);
        host.screenshot("event_list_today");
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // A first visible position above zero shows that the list has scrolled away from the
        // earliest event.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Talk 12 is the first of the two events still to come, at adapter position 12, and it is
        // laid out.
        assertEquals(12, list.getChildAdapterPosition(row(list, "Talk 12")));

        // The list is flung back up, and its fast-scroll thumb, shown while it moves, is dragged to the end
        list.scrollBy(0, -10);
        list.fling(0, -1500);
        // A thumb 48 dp tall in pixels; at density 2.0 that is 96 px.
        float thumbHeight = 48 * list.getResources().getDisplayMetrics().density;
        // The thumb's top scales the free track by the scroll fraction. For example, with height
        // 800, thumb 96, offset 352, range 1500 and extent 800: (800 - 96) * 352 / 700 ≈ 354.
        float thumbTop = (list.getHeight() - thumbHeight) * list.computeVerticalScrollOffset()
                / (list.computeVerticalScrollRange() - list.computeVerticalScrollExtent());
        long time = SystemClock.uptimeMillis();
        // Four pixels in from the right edge, where the thumb is drawn.
        float x = list.getWidth() - 4;
        // Presses at the middle of the thumb, moves to the list's bottom edge and releases there,
        // which drags the thumb to the end.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, thumbTop + thumbHeight / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, list.getHeight(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, list.getHeight(), 0));
        // as a frame lays the list out before the fling's next step
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // A condition that is never true makes this a plain two-second run of the main looper.
        host.runUntil(() -> false, 2000);
        // With the thumb at the end, the last of the fourteen items, position 13, is visible.
        assertEquals(13, layout.findLastVisibleItemPosition());
    }

    @Test
    public void pullingTheListDownChecksForNewContent() throws Exception
    {
        host = new AppHost();
        RecyclerView list = openEvents(4);
        pullDown(list);
        // The refresh header's messages appear among the list's texts: first the search message,
        // then the up-to-date message.
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("Searching for new content…"), 5000));
        host.screenshot("event_list_refresh");
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("The content is up to date"), 10000));
    }

    /** Starts of fourteen items in the device's time: twelve began an hour ago, the last two begin in an hour. */
    static String start(int i)
    {
        // Seconds and nanoseconds are zeroed, so every start is formatted with :00 seconds.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        // With now at 14:30, item 3 starts at 13:33, and items 12 and 13 start at 15:42 and 15:43.
        // All twelve earlier starts fall between 13:30 and 13:41.
        LocalDateTime start = i < 12 ? now.minusHours(1).plusMinutes(i) : now.plusHours(1).plusMinutes(i);
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(start);
    }

    /** Drags the list down by more than the pull-to-refresh height and lets go. */
    static void pullDown(RecyclerView list)
    {
        long time = SystemClock.uptimeMillis();
        // Four times the refresh header's maximum height, so the drag goes well beyond it.
        int pull = 4 * PullToRefreshRecyclerview.getMaxHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves in 20-pixel steps and uses y as the time offset. With a maximum height of 100 the
        // pull is 400, giving moves at y = 10, 30, …, 410: 21 moves in all.
        for (int y = 10; y <= 10 + pull; y += 20)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, 10 + pull, 0));
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text)
    {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (AppHost.find(list.getChildAt(i), text) != null)
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text + " in " + AppHost.texts(list));
    }
}

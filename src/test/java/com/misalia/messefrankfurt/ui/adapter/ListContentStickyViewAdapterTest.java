/*
 * Exercises the sectioned list adapter under Robolectric with sample exhibitors. The first test
 * sorts a copy of the exhibitors by two halls and adds top rows and a sync row. It then checks
 * counts, view types, item lookup, header ids, the space the sticky decoration leaves and the
 * items that clicks open, before replacing and removing those rows and turning sections off. The
 * second test checks that a loading row at the end is reported as soon as it is shown, and that
 * removing it takes it out of the caller's list. The downloads adapter test reuses show and
 * headerSpace.
 */
package com.misalia.messefrankfurt.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SampleData;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.SyncViewHolder;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sectioned list under the exhibitor, event, session and download lists: its top rows, sync row and section headers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ListContentStickyViewAdapterTest
{
    /**
     * Each adapter gets this as its open listener, and tests compare it with expected lists, so
     * each item the adapter opens is expected to land here in order.
     */
    private final SampleData.Clicks mOpened = new SampleData.Clicks();

    /** The list on the screen of an activity, laid out. */
    public static RecyclerView show(RecyclerView.Adapter<?> adapter, RecyclerView.ItemDecoration decoration)
    {
        // setup() takes the activity through create, start and resume, so the list ends up
        // attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        if (decoration != null)
        {
            // The decoration is added before the adapter, so it is in place for the first layout
            // pass.
            list.addItemDecoration(decoration);
        }
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling runs the pending layout; without it findViewHolderForAdapterPosition would find
        // no holders yet.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * The space the layout manager reserved above the row at position, which is positive where the
     * decoration places a header; the row must be laid out, since an unbound position gives a null
     * holder and this line then throws.
     */
    static int headerSpace(RecyclerView list, int position)
    {
        return list.getLayoutManager().getTopDecorationHeight(list.findViewHolderForAdapterPosition(position).itemView);
    }

    @Test
    public void topRowsComeFirstAndEachSectionGetsOneHeader() throws Exception
    {
        MesseFrankfurtApp app = SampleData.app();
        // A copy, because sortByHall reorders it and the adapter works on this same list.
        List<IListContent> items = new ArrayList<>(SampleData.exhibitors());
        ExhibitorFilter.sortByHall(items, null, Arrays.asList("3.0", "4.1"), app);
        ListContentStickyViewAdapter<IListContent> adapter = new ListContentStickyViewAdapter<>(app, items, mOpened,
                R.layout.list_item_exhibitor, Color.RED);
        // Sections must be on for getHeaderId to give real ids; once they are turned off at the
        // end, it gives -1.
        adapter.setSectionsEnabled(true, true);
        // The top exhibitor row wraps items.get(2), so a tap on it opens that exhibitor.
        adapter.setTopContent(0, new SpecialListContent(items.get(2), "TopExhibitor"));
        SpecialListContent sort = new SpecialListContent("A-Z", "TopButtonSort");
        adapter.setTopContent(1, sort);
        // the sync row goes in at its position and replaces no top row
        SpecialListContent sync = new SpecialListContent("Syncing…", "Syncing");
        adapter.setTopContent(1, sync);

        // Two top rows plus the sync row come before the list items, so with the seven sorted
        // exhibitors the count is 3 + 7 = 10.
        assertEquals(3 + items.size(), adapter.getItemCount());
        // Positions 0 to 3 are the top exhibitor, the sync row that went in at top index 1, the
        // sort button pushed down to 2, and then the first list item.
        assertEquals(Arrays.asList(ListItemViewHolder.VIEW_TYPE_TOP_CONTENT, SyncViewHolder.VIEW_TYPE_SYNC,
                ListItemViewHolder.VIEW_TYPE_SORT_BUTTON, ListItemViewHolder.VIEW_TYPE_CONTENT),
                Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2), adapter.getItemViewType(3)));
        assertSame(sort, adapter.getItem(2));
        assertSame(items.get(0), adapter.getItem(3));
        // One past the last position gives null rather than throwing.
        assertNull(adapter.getItem(adapter.getItemCount()));

        // halls 3.0 and 4.1: rows 3 to 5 and 6 to 9
        List<Long> ids = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++)
        {
            ids.add(adapter.getHeaderId(position));
        }
        // Ids are read from the first row of each hall rather than hard-coded, since only equality
        // inside a section and difference between sections matter.
        long hall3 = ids.get(3);
        long hall4 = ids.get(6);
        assertNotEquals(hall3, hall4);
        // The three rows before the list items carry -1, so no section header belongs to them.
        assertEquals(Arrays.asList(-1L, -1L, -1L, hall3, hall3, hall3, hall4, hall4, hall4, hall4), ids);

        RecyclerView list = show(adapter, new StickyHeaderDecoration(adapter));
        for (int position = 0; position < adapter.getItemCount(); position++)
        {
            // Only the first row of each hall, positions 3 and 6, gets top space; rows inside a
            // section and the -1 rows get none.
            assertEquals("header space at " + position, position == 3 || position == 6, headerSpace(list, position) > 0);
        }
        // A header holder bound at position 6 takes the hall title of that row's section.
        ListContentStickyViewAdapter.HeaderHolder header = adapter.onCreateHeaderViewHolder(list);
        adapter.onBindHeaderViewHolder(header, 6);
        assertEquals("Hall 4.1", header.header.getText().toString());
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("A-Z", "Kettleworth & Loom", "Tesserine Prints")));
        // a top exhibitor opens its exhibitor
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 4 is items.get(1), because list items start at 3, behind the three top rows.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(Arrays.asList(items.get(2), items.get(1)), mOpened);

        SpecialListContent byHall = new SpecialListContent("By hall", "TopButtonSort");
        // Set again at top index 1, a TopButtonSort row takes the old sort button's place instead
        // of going in beside it, so the old sort row no longer appears below.
        adapter.setTopContent(1, byHall);
        assertSame(byHall, adapter.getItem(2));
        // Removing the top exhibitor moves the other top row to position 0 while the sync row
        // stays at 1, giving byHall, sync, then the first item.
        adapter.removeTopContent(0);
        assertEquals(Arrays.asList(byHall, sync, items.get(0)), Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2)));
        adapter.removeSyncItem();
        // One top row is left, so the count is 1 + 7 = 8 rows.
        assertEquals(1 + items.size(), adapter.getItemCount());
        adapter.setSectionsEnabled(false, false);
        assertFalse(adapter.hasHeaders());
        // With sections off, even a list row reports -1.
        assertEquals(-1L, adapter.getHeaderId(2));
    }

    @Test
    public void aLoadingRowAsksForTheNextPageWhenShownAndGoesOnRemoval() throws Exception
    {
        MesseFrankfurtApp app = SampleData.app();
        List<IListContent> items = new ArrayList<>(SampleData.exhibitors());
        SpecialListContent loading = new SpecialListContent("Loading");
        // The loading entry is the last item of the adapter's own list, not a top row.
        items.add(loading);
        ListContentStickyViewAdapter<IListContent> adapter = new ListContentStickyViewAdapter<>(app, items, mOpened,
                R.layout.list_item_exhibitor, Color.RED);
        // A NewsFilter top row gets the sort-button view type and shows the news filter title.
        adapter.setTopContent(0, new SpecialListContent("NewsFilter"));
        RecyclerView list = show(adapter, null);

        // The count is 8 here and 7 after removal, so position 7 is the last row, the loading
        // entry.
        assertEquals(ListItemViewHolder.VIEW_TYPE_LOADING, adapter.getItemViewType(7));
        // Laying the list out is enough to report the loading entry to the listener once; no row
        // was clicked.
        assertEquals(Arrays.asList(loading), mOpened);
        assertEquals(ListItemViewHolder.VIEW_TYPE_SORT_BUTTON, adapter.getItemViewType(0));
        assertEquals(app.getString(R.string.news_filter_title), AppHost.texts(list).get(0));

        adapter.removeLoadingItem();
        // removeLoadingItem takes the entry out of the caller's list itself, and the count falls
        // by one.
        assertFalse(items.contains(loading));
        assertEquals(7, adapter.getItemCount());
    }
}

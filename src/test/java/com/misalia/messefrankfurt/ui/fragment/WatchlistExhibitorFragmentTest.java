/*
 * Drives the saved-exhibitors page of the watch list: it pins four exhibitors, opens the watch
 * list, then changes the sort and the filter through the UI and reads the resulting rows back from
 * the list's adapter. Each helper follows every click with settle(host), so queued main-thread
 * work finishes before the next lookup or assertion. The static rows helper turns each adapter
 * item into "section: title", and the reorder test reuses it. The host is created inside the test
 * method and stopped after it.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.current;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.settle;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapText;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.openWatchList;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.page;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** the saved exhibitors with their own filter and the sort by special. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistExhibitorFragmentTest
{
    /**
     * Assigned in the test method, not here; stop() dereferences it, so a test must create it
     * before anything else runs.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** Each row of the list as "section: title", in the order shown. */
    static List<String> rows(RecyclerView list)
    {
        // The cast holds only while the exhibitor page uses the sticky adapter. Items come from
        // the adapter, so rows scrolled out of view are counted too, unlike the on-screen texts.
        ListContentStickyViewAdapter<?> adapter = (ListContentStickyViewAdapter<?>) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            IListContent item = adapter.getItem(i);
            // Concatenation prints a null section as "null", which is what the title sort
            // produces, so the expected lists spell "null: " literally.
            rows.add(item.getSection() + ": " + item.getDisplayTitle());
        }
        return rows;
    }

    private RecyclerView exhibitors()
    {
        // Page 0 of the watch-list tabs is the exhibitors page; the reorder test reads events from
        // page 1.
        return page(host, 0).findViewById(R.id.exhibitorsList);
    }

    private void sortBy(String order) throws Exception
    {
        // The sort options open in a separate top view, so the screen must settle before tapText
        // can find the option by its label.
        page(host, 0).findViewById(R.id.sort_border).performClick();
        settle(host);
        tapText(host.topView(), order);
        settle(host);
    }

    private void filter(String... path) throws Exception
    {
        // The filter opens a screen of its own, checked by the assertion below, rather than a
        // popup on the tab.
        page(host, 0).findViewById(R.id.filter_border).performClick();
        settle(host);
        assertTrue(current(host) instanceof WatchlistExhibitorFilterFragment);
        // Entries are tapped in order, so ("Location", "Hall 4.1") first opens the group and then
        // picks the value in it.
        for (String entry : path)
        {
            tapText(host.activity.findViewById(R.id.filterList), entry);
            settle(host);
        }
        // Applying returns to the tabs screen, which the last assertion checks before the caller
        // reads the page again.
        host.activity.findViewById(R.id.filterApplyButton).performClick();
        settle(host);
        assertTrue(current(host) instanceof WatchListTabsFragment);
    }

    @Test
    public void savedExhibitorsSortBySpecialAndFilterByLocationAndVisit() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        // Pinned out of alphabetical order, yet the first expected list is alphabetical, so the
        // default sort is by title and not by pin order.
        pin("ex-tesserine", "ex-kettleworth", "ex-quillbrook", "ex-marigoldia");
        openWatchList(host, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("null: Kettleworth & Loom", "null: Marigoldia Accessories", "null: Quillbrook Knitwear", "null: Tesserine Prints"),
                rows(exhibitors()));

        // one row per special of an exhibitor; those without one under a blank header
        sortBy("Specials");
        host.screenshot("watch_list_specials");
        // The first text on the page is the sort button's label, so it shows the order now in
        // force.
        assertEquals("Specials", AppHost.texts(page(host, 0)).get(0));
        // Exhibitors without a special get the section " ", which sorts before any named special;
        // within a section, rows are ordered by title.
        assertEquals(Arrays.asList(" : Marigoldia Accessories", " : Tesserine Prints", "Denim Lab: Kettleworth & Loom",
                "Green Fabrics Route: Quillbrook Knitwear"), rows(exhibitors()));

        // Quillbrook drops out because it is not in Hall 4.1, and the sort by specials is kept
        // through the filter.
        filter("Location", "Hall 4.1");
        View page = page(host, 0);
        // The page lists the active sort, the chosen hall and a "Reset all" control among its
        // texts.
        assertTrue(AppHost.texts(page).containsAll(Arrays.asList("Specials", "Hall 4.1", "Reset all")));
        assertEquals(Arrays.asList(" : Marigoldia Accessories", " : Tesserine Prints", "Denim Lab: Kettleworth & Loom"), rows(exhibitors()));

        // none of them visited yet
        filter("Visited");
        // With no exhibitor visited, the list is empty and the page shows the empty-state text
        // instead.
        assertTrue(AppHost.texts(page(host, 0)).contains("No exhibitors found"));

        // One tap on resetAllFilterText clears every filter, so all four pinned exhibitors return.
        page(host, 0).findViewById(R.id.resetAllFilterText).performClick();
        settle(host);
        assertEquals(4, rows(exhibitors()).size());
    }
}

/*
 * Tests the events and sessions tabs of the watch list, reusing the tabs test's helpers to pin
 * three events and three sessions and to open the list with the prompt cancelled. list finds a
 * tab's RecyclerView. sortBy opens the sort choices: on the events tab through its sort border, on
 * the sessions tab through the first row of its list. filter opens the event filter screen, taps
 * an entry and confirms with the footer, which must lead back to the tabs.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.current;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.settle;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapText;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.openWatchList;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.page;
import static com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragmentTest.pin;
import static com.misalia.messefrankfurt.ui.fragment.WatchlistExhibitorFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** the saved events with their own filter and sorts, and the saved sessions and their sorts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistEventFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    private RecyclerView list(int tab)
    {
        View page = page(host, tab);
        // The events page keeps its list under eventList; the sessions page, tab 2, keeps it under
        // watchList.
        return tab == 1 ? page.findViewById(R.id.eventList) : page.findViewById(R.id.watchList);
    }

    private void sortBy(int tab, String order) throws Exception
    {
        // Only the events tab has its own sort border; on the sessions tab the sort control is the
        // first row of the list, as the rows asserted below begin with it.
        if (tab == 1)
        {
            page(host, tab).findViewById(R.id.sort_border).performClick();
        }
        else
        {
            list(tab).getChildAt(0).performClick();
        }
        settle(host);
        tapText(host.topView(), order);
        settle(host);
    }

    private void filter(String entry) throws Exception
    {
        page(host, 1).findViewById(R.id.filter_border).performClick();
        settle(host);
        assertTrue(current(host) instanceof WatchListEventFilterFragment);
        // One entry is ticked per call; the footer then returns to the tabs with the filter in
        // force.
        tapText(host.activity.findViewById(R.id.filterList), entry);
        host.activity.findViewById(R.id.footerLayout).performClick();
        settle(host);
        assertTrue(current(host) instanceof WatchListTabsFragment);
    }

    @Test
    public void savedEventsAndSessionsWithTheirFiltersAndSorts() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        pin("ev-circular-panel", "ev-knit-talk", "ev-opening-2", "s-panel", "s-indigo", "s-keynote");
        openWatchList(host, DialogInterface.BUTTON_NEGATIVE);
        // The default sort lists the events by date.
        assertEquals(Arrays.asList("Tue, 3/16/27: Knitwear Innovations", "Wed, 3/17/27: Opening Show: Colours of 2028",
                "Wed, 3/17/27: Circular Fabrics Panel"), rows(list(1)));
        sortBy(1, "Programme");
        assertEquals(Arrays.asList("Fashion Forum: Opening Show: Colours of 2028", "Fabric Talks: Knitwear Innovations",
                "Fabric Talks: Circular Fabrics Panel"), rows(list(1)));
        // Fashion Forum keeps one event, and the page then lists the sort, the filter set and
        // Reset all.
        filter("Fashion Forum");
        assertEquals(Arrays.asList("Fashion Forum: Opening Show: Colours of 2028"), rows(list(1)));
        assertTrue(AppHost.texts(page(host, 1)).containsAll(Arrays.asList("Programme", "Fashion Forum", "Reset all")));
        // none of them visited yet
        filter("Visited");
        assertTrue(AppHost.texts(page(host, 1)).contains("No events found"));

        // the sessions: the sort button heads the list
        assertEquals(Arrays.asList("null: Time", "Tue, 16.03.2027: Keynote: The Circular Wardrobe",
                "Tue, 16.03.2027: Hands-on: Indigo Vat", "Wed, 17.03.2027: Panel: Supply Chains 2030"), rows(list(2)));
        sortBy(2, "Location");
        assertEquals(Arrays.asList("null: Location", "Congress Room Aster: Keynote: The Circular Wardrobe",
                "Congress Room Aster: Panel: Supply Chains 2030", "Congress Room Birch: Hands-on: Indigo Vat"), rows(list(2)));
        sortBy(2, "Relevance");
        // The Relevance sort leaves the prefix of every session row empty.
        assertEquals(Arrays.asList("null: Relevance", ": Keynote: The Circular Wardrobe", ": Hands-on: Indigo Vat",
                ": Panel: Supply Chains 2030"), rows(list(2)));
        host.screenshot("watch_list_sessions");
    }
}

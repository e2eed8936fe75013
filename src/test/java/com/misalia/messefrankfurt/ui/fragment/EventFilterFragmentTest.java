/*
 * Robolectric tests that go from the dashboard into the event list, open the event filter, tick
 * entries, and check that the list and the chip row above it shrink to the matching events. Each
 * test first calls openEvents, which creates the AppHost that the @After method stops. The shared
 * helpers openTile, waitFor, tap, row and column come from EventListFragmentTest and act on the
 * views of the host's activity. filter is the single path into the filter screen: it opens the
 * screen, taps the entries, applies them through the footer and waits until the list lays out the
 * given number of rows.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.column;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.openTile;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.row;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.tap;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;

/** the event filter, its chips over the list, and the list that shows only the matches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventFilterFragmentTest
{
    /**
     * The app under test. openEvents creates it anew for each test, and stop ends it after the
     * test.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    private RecyclerView openEvents() throws Exception
    {
        host = new AppHost();
        // Runs before the dashboard starts, so the app starts with these permissions granted; the
        // second test later denies calendar access on top of this.
        AppHost.grantPermissions();
        host.startAtDashboard();
        openTile(host, "Events", EventListFragment.class);
        RecyclerView list = host.activity.findViewById(R.id.eventList);
        // The stock data yields four rows. Waiting up to ten seconds for them makes sure the later
        // lookups by text run against a laid-out list rather than one still loading.
        assertTrue(host.runUntil(() -> list.getChildCount() == 4, 10000));
        return list;
    }

    /** Opens the filter, taps the entries and applies them; returns the event list once it shows the count of rows. */
    private RecyclerView filter(int rows, String... entries) throws Exception
    {
        host.activity.findViewById(R.id.filter_border).performClick();
        waitFor(host, EventFilterFragment.class);
        for (String entry : entries)
        {
            tap(host.activity.findViewById(R.id.filterList), entry);
        }
        // Taken after the taps and before applying, so the image records the ticked entries.
        host.screenshot("event_filter");
        // The footer applies the choice. The list is looked up again after the list fragment is
        // visible once more, instead of reusing the list from openEvents.
        host.activity.findViewById(R.id.footerLayout).performClick();
        waitFor(host, EventListFragment.class);
        RecyclerView list = host.activity.findViewById(R.id.eventList);
        // Counts laid-out children, not adapter items, so the expected count works only while
        // every matching row fits on screen. With 0 it waits for an empty list.
        assertTrue(host.runUntil(() -> list.getChildCount() == rows, 5000));
        return list;
    }

    @Test
    public void theListShowsOnlyTheChosenProgrammeDayAndVisitedEvents() throws Exception
    {
        RecyclerView list = openEvents();
        // Marks the knitwear talk as visited on its details
        row(list, "Knitwear Innovations").performClick();
        waitFor(host, EventDetailsFragment.class);
        // Marks the event on its details screen, which the Visited filter later finds; back then
        // returns to the list.
        host.activity.findViewById(R.id.visitedLayout).performClick();
        host.activity.onBackPressed();
        waitFor(host, EventListFragment.class);

        // Programme and day together leave one row, so an event must meet both criteria to be
        // listed.
        list = filter(1, "Fabric Talks", "Wed, 3/17/27");
        host.screenshot("event_filter_list");
        assertEquals(Arrays.asList("Circular Fabrics Panel"), column(list, R.id.title));
        RecyclerView chips = host.activity.findViewById(R.id.filter_tag_list);
        // Compared as sets, so the order of the chips does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Fabric Talks", "Wed, 3/17/27")), new HashSet<>(AppHost.texts(chips)));

        // Taking the programme chip away leaves the day
        tap(chips, "Fabric Talks");
        // list is reassigned later, so the lambdas below need this effectively final copy.
        RecyclerView shown = list;
        // Removing a chip filters the list again in place, without reopening the filter screen;
        // two events fall on that day.
        assertTrue(host.runUntil(() -> shown.getChildCount() == 2, 5000));
        assertEquals(Arrays.asList("Opening Show: Colours of 2028", "Circular Fabrics Panel"), column(list, R.id.title));
        assertEquals(Arrays.asList("Wed, 3/17/27"), AppHost.texts(chips));

        // Resetting clears every criterion: the list returns to four rows and the chip adapter
        // holds no items.
        tap(host.activity.findViewById(R.id.filterBar), "Reset all");
        assertTrue(host.runUntil(() -> shown.getChildCount() == 4, 5000));
        assertEquals(0, chips.getAdapter().getItemCount());

        // Only the event marked at the start of the test is visited, so it is the one row left.
        list = filter(1, "Visited");
        assertEquals(Arrays.asList("Knitwear Innovations"), column(list, R.id.title));
        assertEquals(Arrays.asList("Visited"), AppHost.texts(host.activity.findViewById(R.id.filter_tag_list)));
    }

    @Test
    public void noteAndAppointmentFiltersFindNothingToShow() throws Exception
    {
        openEvents();
        // Without calendar access the appointment entry is not offered
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        host.activity.findViewById(R.id.filter_border).performClick();
        waitFor(host, EventFilterFragment.class);
        assertFalse(AppHost.texts(host.activity.findViewById(R.id.filterList)).contains("Appointment"));
        // Back leaves the filter without applying anything, so the later filter call starts from
        // an unfiltered list.
        host.activity.onBackPressed();
        waitFor(host, EventListFragment.class);

        // No event has a note
        filter(0, "Note");
        // With zero rows the list gives way to the placeholder, which must be visible and hold
        // only its message.
        View placeholder = host.activity.findViewById(R.id.placeholderLayout);
        assertTrue(placeholder.isShown());
        assertEquals(Arrays.asList("No events found"), AppHost.texts(placeholder));
    }
}

/*
 * Checks that the filter screen narrows the Sessions tab and that every applied value leaves a
 * chip on the list. The filter() helper opens the filter and picks each criterion, then its value,
 * backing out to the criterion list after each pair. It then applies the filter and reads the
 * titles, while chips() and titles() read the tab afterwards. Choices carry over from one filter()
 * call to the next until a chip tap or Reset all removes them, so the order of the assertions
 * matters.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.column;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.tap;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.waitFor;
import static com.misalia.messefrankfurt.ui.fragment.SessionListFragmentTest.openSessions;
import static com.misalia.messefrankfurt.ui.fragment.SessionListFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** the session filter by type, day, time of day and location, and the chips it leaves on the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionFilterFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /**
     * Opens the filter, and for each pair of a criterion and a value opens the criterion and taps
     * the value; applies and returns the titles of the sessions listed then.
     */
    private List<String> filter(String... criteriaAndValues) throws Exception
    {
        // The filter border acts as the filter button and replaces the session tabs with the
        // filter fragment.
        tab(host, SessionListFragment.class).getView().findViewById(R.id.filter_border).performClick();
        waitFor(host, SessionFilterFragment.class);
        // Steps by two: an even index is a criterion and the next index is its value, so an odd
        // count would index past the end.
        for (int i = 0; i < criteriaAndValues.length; i += 2)
        {
            tap(host.activity.findViewById(R.id.filterList), criteriaAndValues[i]);
            // A non-null current filter item means the criterion's value list is showing, so the
            // value tap lands in that list.
            assertTrue(host.runUntil(() -> ((SessionFilterFragment) ((MainActivity) host.activity).getVisibleFragment()).getCurrentFilterItem() != null, 5000));
            tap(host.activity.findViewById(R.id.filterList), criteriaAndValues[i + 1]);
            host.screenshot("session_filter_values");
            // Back leaves the value list for the criterion list, and the wait below confirms the
            // current item is cleared before the next pair starts.
            host.activity.onBackPressed();
            assertTrue(host.runUntil(() -> ((SessionFilterFragment) ((MainActivity) host.activity).getVisibleFragment()).getCurrentFilterItem() == null, 5000));
        }
        host.screenshot("session_filter");
        // Applying returns to the session tabs, whose list is read next.
        host.activity.findViewById(R.id.filterApplyButton).performClick();
        waitFor(host, SessionTabsFragment.class);
        return titles();
    }

    private List<String> titles() throws Exception
    {
        RecyclerView list = tab(host, SessionListFragment.class).getView().findViewById(R.id.sessionList);
        // A condition that never holds makes runUntil just run the loop for 300 ms, giving the
        // list time to rebind before its columns are read.
        host.runUntil(() -> false, 300);
        return column(list, R.id.title);
    }

    private List<String> chips()
    {
        return AppHost.texts(tab(host, SessionListFragment.class).getView().findViewById(R.id.filter_tag_list));
    }

    @Test
    public void theListShowsOnlyTheSessionsOfTheChosenTypeDayTimeAndLocation() throws Exception
    {
        host = new AppHost();
        openSessions(host, 3);

        // Only one of the three listed sessions is a workshop.
        assertEquals(Arrays.asList("Workshop: Natural Dyes"), filter("Category", "Workshop"));
        assertEquals(Arrays.asList("Workshop"), chips());
        // Tapping a chip drops that criterion, which brings all three sessions back.
        tap(tab(host, SessionListFragment.class).getView().findViewById(R.id.filter_tag_list), "Workshop");
        assertEquals(3, titles().size());

        assertEquals(Arrays.asList("Panel: Supply Chains 2030"), filter("Day", "Wed, 3/17/27", "Time", "Morning"));
        host.screenshot("session_filter_list");
        assertEquals(new HashSet<>(Arrays.asList("Wed, 3/17/27", "Morning")), new HashSet<>(chips()));
        // Tapping Wed again clears the day chosen before, Tue is added, and Show all lifts the
        // Morning criterion, which leaves the two sessions of that day.
        assertEquals(Arrays.asList("Keynote: The Circular Wardrobe", "Workshop: Natural Dyes"), filter("Day", "Wed, 3/17/27", "Day", "Tue, 3/16/27", "Time", "Show all"));

        // Both criteria hold at once: the session must be in that room and in the afternoon.
        assertEquals(Arrays.asList("Workshop: Natural Dyes"), filter("Location", "Congress Room Birch", "Time", "Afternoon"));
        // Reset all takes every criterion away, the location and the time of day too
        tap(tab(host, SessionListFragment.class).getView().findViewById(R.id.filterBar), "Reset all");
        assertEquals(3, titles().size());
        assertEquals(0, chips().size());

        // A workshop in the morning there is not
        assertEquals(0, filter("Category", "Workshop", "Time", "Morning").size());
        // An empty result shows the placeholder in place of rows.
        View placeholder = tab(host, SessionListFragment.class).getView().findViewById(R.id.placeholderLayout);
        assertEquals(Arrays.asList("No sessions found"), AppHost.texts(placeholder));
    }
}

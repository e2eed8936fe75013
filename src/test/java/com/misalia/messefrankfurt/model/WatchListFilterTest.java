/*
 * Checks that the watch-list filter keeps a separate sort order for each tab, keyed by "Session",
 * "Event" and "Exhibitor", each with its own default. Sorting sessions labels them by date or,
 * under relevance, with an empty label; sorting events by location labels them by place. The
 * "individually" order keeps the list as arranged and reports this by returning false. Entries are
 * sample items wrapped in WatchListItem.
 */
package com.misalia.messefrankfurt.model;

import static com.misalia.messefrankfurt.model.SampleData.ids;
import static com.misalia.messefrankfurt.model.SampleData.sections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The watch list's sort orders, one for each tab, on watch list entries of the sample sessions and events. */
@RunWith(RobolectricTestRunner.class)
public class WatchListFilterTest
{
    /**
     * The wrapped list is reversed so that an order assertion can pass only if the sort really
     * reordered the entries.
     */
    private static List<IListContent> entries(List<? extends IListContent> items)
    {
        List<IListContent> entries = new ArrayList<>();
        for (IListContent item : items)
        {
            entries.add(new WatchListItem(item));
        }
        Collections.reverse(entries);
        return entries;
    }

    @Test
    public void eachTabKeepsItsOwnOrder() throws Exception
    {
        WatchListFilter filter = new WatchListFilter();
        List<IListContent> sessions = entries(SampleData.sessions());
        // The default session order groups by day, with the formatted date as the section label.
        assertTrue(filter.sortSessions(sessions));
        assertEquals(Arrays.asList("Tue, 16.03.2027: Keynote: The Circular Wardrobe", "Tue, 16.03.2027: Workshop: Natural Dyes",
                "Tue, 16.03.2027: Hands-on: Indigo Vat", "Wed, 17.03.2027: Panel: Supply Chains 2030"), sections(sessions));

        filter.setSortOrder("Session", "relevance");
        assertTrue(filter.sortSessions(sessions));
        assertEquals(Arrays.asList("s-keynote", "s-dyes", "s-indigo", "s-panel"), ids(sessions));
        // Relevance clears the section label to an empty string, so no day headers are shown.
        assertEquals("", sessions.get(0).getSection());

        List<IListContent> events = entries(SampleData.events());
        // Events still have their default order "time": setting the session tab's order left the
        // other tabs alone.
        assertEquals("time", filter.getSortOrder("Event"));
        filter.setSortOrder("Event", "location");
        assertTrue(filter.sortEvents(events));
        // The sample events hold the opening show twice, so two entries carry the same label.
        assertEquals(Arrays.asList("Forum Stage: Opening Show: Colours of 2028", "Forum Stage: Opening Show: Colours of 2028",
                "Booth B10: Knitwear Innovations", "Trend Area: Circular Fabrics Panel"), sections(events));
        filter.setSortOrder("Event", "individually");
        Collections.reverse(events);
        List<String> arranged = ids(events);
        // The individual order is the user's own arrangement: sortEvents returns false and leaves
        // the list as reversed here.
        assertFalse(filter.sortEvents(events));
        assertEquals(arranged, ids(events));
        assertEquals("relevance", filter.getSortOrder("Session"));
        // Exhibitors keep their default "name" order, since no call here changed it.
        assertEquals("name", filter.getSortOrder("Exhibitor"));
    }
}

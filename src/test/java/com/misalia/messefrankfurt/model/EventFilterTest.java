/*
 * Runs EventFilter over the sample events and checks that program, day, query and favourite
 * criteria combine, so an event must meet every criterion that is set. It also checks that each
 * sort order rearranges the list and gives every event its section. For the watch list's filter,
 * it checks that the "individually" order leaves a list as it is. The expected ids follow from the
 * sample fair's events.json, so changing that data changes these lists.
 */
package com.misalia.messefrankfurt.model;

import static com.misalia.messefrankfurt.model.SampleData.byId;
import static com.misalia.messefrankfurt.model.SampleData.ids;
import static com.misalia.messefrankfurt.model.SampleData.sections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/** The event list's and the watch list's event filter on the sample events. */
@RunWith(RobolectricTestRunner.class)
public class EventFilterTest
{
    @Test
    public void programsDaysWordsAndFavouritesAllMustMatch() throws Exception
    {
        List<Event> all = SampleData.events();
        EventFilter filter = new EventFilter();
        // With no criteria the very same list instance comes back, not a copy.
        assertSame(all, filter.getFilteredEvents(all, null));

        filter.setProgramChecked("Fabric Talks", true);
        // The events of the checked program, in the list's own order.
        assertEquals(Arrays.asList("ev-knit-talk", "ev-circular-panel"), ids(filter.getFilteredEvents(all, null)));
        // any time of the day chosen counts
        filter.setDayChecked(GsonUtils.getInstance().parseDate("2027-03-17T18:30:00"), true);
        // Of the two talks, only ev-circular-panel falls on that day.
        assertEquals(Arrays.asList("ev-circular-panel"), ids(filter.getFilteredEvents(all, null)));
        filter.setProgramChecked("Fabric Talks", false);
        // Unchecking the program leaves the day criterion in force, so the two events of that day
        // remain.
        assertEquals(Arrays.asList("ev-opening-2", "ev-circular-panel"), ids(filter.getFilteredEvents(all, null)));
        // words match the title, the texts and the speakers' names
        filter.setQuery("roughton");
        assertEquals(Arrays.asList("ev-circular-panel"), ids(filter.getFilteredEvents(all, null)));
        filter.clear();
        assertEquals(Arrays.asList("ev-opening-1", "ev-circular-panel"), ids(filter.getFilteredEvents(all, null)));
        // A word may be the start of a longer word, and both words must match within the same
        // event.
        filter.setQuery("colours lindq");
        assertEquals(Arrays.asList("ev-opening-1", "ev-opening-2"), ids(filter.getFilteredEvents(all, null)));
        filter.setQuery("opening panel");
        // No event contains both "opening" and "panel", so the words combine with "and" and the
        // result is empty.
        assertTrue(filter.getFilteredEvents(all, null).isEmpty());

        // The favourites come from the app's FavoriteManager, which is passed as the second
        // argument of getFilteredEvents.
        FavoriteManager favorites = SampleData.app().getFavoriteManager();
        favorites.toggleVisited(byId(all, "ev-knit-talk"));
        favorites.setPinned(byId(all, "ev-opening-1"), true);
        filter.setQuery(null);
        // With the visited flag set, only visited events pass; the pinned ev-opening-1 is left
        // out.
        filter.setVisited(true, "Visited");
        assertEquals(Arrays.asList("ev-knit-talk"), ids(filter.getFilteredEvents(all, favorites)));

        LinkedHashMap<String, Event> byId = new LinkedHashMap<>();
        for (Event event : all)
        {
            byId.put(event.getId(), event);
        }
        // getEventsForBooth looks through a map keyed by event id; the expected events appear in
        // the map's insertion order.
        assertEquals(Arrays.asList("ev-opening-1", "ev-opening-2"), ids(EventFilter.getEventsForBooth(byId, "b-3.0-F1")));
        // An empty booth id yields null, not an empty list.
        assertNull(EventFilter.getEventsForBooth(byId, ""));
    }

    @Test
    public void sortOrdersSetTheSections() throws Exception
    {
        List<Event> events = SampleData.events();
        // Reversing the list first means the sort really has to move entries.
        Collections.reverse(events);
        EventFilter filter = new EventFilter();
        // With false the section is the start time, and the two 10:00 openings on different days
        // are separated by the 14:00 talk, so the events are ordered by date and time.
        filter.sort(events, false);
        assertEquals(Arrays.asList("10:00: Opening Show: Colours of 2028", "14:00: Knitwear Innovations",
                "10:00: Opening Show: Colours of 2028", "15:00: Circular Fabrics Panel"), sections(events));
        assertEquals(Arrays.asList("ev-opening-1", "ev-knit-talk", "ev-opening-2", "ev-circular-panel"), ids(events));
        filter.sort(events, true);
        // With true the first two events share a section and the third starts a new one, unlike
        // the time sections above.
        assertEquals(events.get(0).getSection(), events.get(1).getSection());
        assertNotEquals(events.get(1).getSection(), events.get(2).getSection());

        filter.setSortOrder(EventFilter.SORT_BY_LOCATION);
        filter.sort(events, false);
        // Here the section is the event's location.
        assertEquals(Arrays.asList("Forum Stage: Opening Show: Colours of 2028", "Forum Stage: Opening Show: Colours of 2028",
                "Booth B10: Knitwear Innovations", "Trend Area: Circular Fabrics Panel"), sections(events));
        filter.setSortOrder(EventFilter.SORT_BY_PROGRAM);
        filter.sort(events, false);
        // Here the section is the program name.
        assertEquals(Arrays.asList("Fashion Forum", "Fashion Forum", "Fabric Talks", "Fabric Talks"),
                Arrays.asList(events.get(0).getSection(), events.get(1).getSection(), events.get(2).getSection(), events.get(3).getSection()));

        // the watch list's own order keeps the list as the user arranged it
        WatchListEventFilter watchList = new WatchListEventFilter();
        watchList.setSortOrder("individually");
        Collections.reverse(events);
        List<String> arranged = ids(events);
        watchList.sort(events, false);
        // The arranged order survives the sort unchanged.
        assertEquals(arranged, ids(events));
    }
}

/*
 * Checks the session filter on the sample sessions and the speaker filter on the sample speakers.
 * For sessions it covers narrowing by time of day, location, day, session type and query words,
 * and the section label that each sort order writes onto every session. For speakers it covers
 * company, country and word matching and the three sort orders. Settings pile up on one filter
 * object, so each assertion depends on every setting made before it until clear() is called. The
 * first test changes the JVM's default time zone, so the zone found at construction is put back
 * after each test.
 */
package com.misalia.messefrankfurt.model;

import static com.misalia.messefrankfurt.model.SampleData.ids;
import static com.misalia.messefrankfurt.model.SampleData.sections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The congress session and speaker filters on the sample sessions and speakers. */
@RunWith(RobolectricTestRunner.class)
public class SessionFilterTest
{
    /**
     * Read when JUnit creates the test instance, which happens before the test body changes the
     * default zone.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restore()
    {
        // TimeZone.setDefault affects the whole JVM, so without this, tests that run later in the
        // same process would compute days and times in the zone set here.
        TimeZone.setDefault(mZone);
    }

    @Test
    public void sessionsAreFilteredByDayTimeDayTypeLocationAndWords() throws Exception
    {
        // a device in the fair's own zone: the times are the fair's wall-clock times all the same
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        List<Session> all = SampleData.sessions();
        SessionFilter filter = new SessionFilter();
        // a session within another is listed with its parent only
        assertEquals(Arrays.asList("s-keynote", "s-dyes", "s-panel"), ids(filter.getFilteredSessions(all)));

        // The second argument is only a label. PM keeps the 13:00 workshop and drops the 09:30
        // keynote and the 11:00 panel, as the next two assertions show.
        filter.setDayTime(SessionFilter.DAY_TIME_PM, "Afternoon");
        assertEquals(Arrays.asList("s-dyes"), ids(filter.getFilteredSessions(all)));
        filter.setDayTime(SessionFilter.DAY_TIME_AM, "Morning");
        assertEquals(Arrays.asList("s-keynote", "s-panel"), ids(filter.getFilteredSessions(all)));
        // ALL with a null label turns off the time restriction; otherwise the morning setting
        // would still narrow the location checks below.
        filter.setDayTime(SessionFilter.DAY_TIME_ALL, null);

        // Checks of different kinds must all hold together: the room leaves keynote and panel, the
        // day then drops the panel, and the type Panel finally excludes the keynote too.
        filter.setLocationChecked("Congress Room Aster", true);
        assertEquals(Arrays.asList("s-keynote", "s-panel"), ids(filter.getFilteredSessions(all)));
        // The checked day is parsed with an evening time, yet the morning keynote still matches,
        // so sessions are compared by calendar day, not by exact instant.
        filter.setDayChecked(GsonUtils.getInstance().parseDate("2027-03-16T18:00:00"), true);
        assertEquals(Arrays.asList("s-keynote"), ids(filter.getFilteredSessions(all)));
        filter.setSessionTypeChecked("Panel", true);
        assertTrue(filter.getFilteredSessions(all).isEmpty());

        filter.clear();
        // words match the title, the chairman and the description
        filter.setQuery("calloway farm");
        assertEquals(Arrays.asList("s-panel"), ids(filter.getFilteredSessions(all)));
        // The Aster check is removed on purpose before searching for the workshop, which is held
        // in Congress Room Birch.
        filter.setLocationChecked("Congress Room Aster", false);
        filter.setQuery("plant dye");
        assertEquals(Arrays.asList("s-dyes"), ids(filter.getFilteredSessions(all)));
    }

    @Test
    public void sessionSortOrdersSetTheSections() throws Exception
    {
        List<Session> sessions = SampleData.sessions();
        SessionFilter filter = new SessionFilter();
        filter.setSortOrder(SessionFilter.SORT_BY_LOCATION);
        // Sorting works in place and stamps a section label on each session; sections() reads it
        // back as the label followed by the title.
        filter.sort(sessions, false);
        assertEquals(Arrays.asList("Congress Room Aster: Keynote: The Circular Wardrobe", "Congress Room Aster: Panel: Supply Chains 2030",
                "Congress Room Birch: Workshop: Natural Dyes", "Congress Room Birch: Hands-on: Indigo Vat"), sections(sessions));
        filter.setSortOrder(SessionFilter.SORT_BY_TIME);
        filter.sort(sessions, false);
        // The 11:00 panel comes after the 13:00 and 14:00 sessions, so the order follows the full
        // date and time, while the label shows only the clock time.
        assertEquals(Arrays.asList("09:30: Keynote: The Circular Wardrobe", "13:00: Workshop: Natural Dyes",
                "14:00: Hands-on: Indigo Vat", "11:00: Panel: Supply Chains 2030"), sections(sessions));
        filter.setSortOrder(SessionFilter.SORT_BY_RELEVANCE);
        filter.sort(sessions, false);
        // Relevance writes an empty label on every session, so no section headers appear; the
        // order here matches the one the time sort left.
        assertEquals(Arrays.asList(": Keynote: The Circular Wardrobe", ": Workshop: Natural Dyes",
                ": Hands-on: Indigo Vat", ": Panel: Supply Chains 2030"), sections(sessions));
    }

    @Test
    public void speakersAreFilteredByCompanyCountryAndEveryWordAndSortedByName() throws Exception
    {
        List<SessionContact> all = SampleData.sessionContacts();
        SessionContactFilter filter = new SessionContactFilter();
        filter.setCompanyChecked("Dyehouse Brenner", true);
        assertEquals(Arrays.asList("sc-brenner"), ids(filter.getFilteredContacts(all)));
        // Company and country checks combine, so adding JP to the Brenner company check leaves
        // nobody.
        filter.setCountryChecked("JP", true);
        assertTrue(filter.getFilteredContacts(all).isEmpty());
        filter.clear();
        // a speaker matches when every word is found in the names, the company or the vita
        filter.setQuery("plant DYE");
        // The upper-case "DYE" still matches, so word matching ignores case.
        assertEquals(Arrays.asList("sc-brenner"), ids(filter.getFilteredContacts(all)));

        // The static sort reorders the list in place and labels each speaker by the sort key. The
        // first-name label uses the name, not a title: "Dr. Ilse Varga" is filed under I.
        SessionContactFilter.sortBySortOrder(all, SessionContactFilter.SORT_BY_LAST_NAME);
        assertEquals(Arrays.asList("B: Tomas Brenner", "M: Aiko Mori", "V: Dr. Ilse Varga"), sections(all));
        SessionContactFilter.sortBySortOrder(all, SessionContactFilter.SORT_BY_FIRST_NAME);
        assertEquals(Arrays.asList("A: Aiko Mori", "I: Dr. Ilse Varga", "T: Tomas Brenner"), sections(all));
        SessionContactFilter.sortBySortOrder(all, SessionContactFilter.SORT_BY_COUNTRY);
        assertEquals(Arrays.asList("Austria: Dr. Ilse Varga", "Germany: Tomas Brenner", "Japan: Aiko Mori"), sections(all));
    }
}

/*
 * Robolectric tests for the speakers tab of the session tabs and for a speaker's details.
 * speakersTab builds the host, opens the sessions through shared helpers and waits for three
 * speaker rows. names() waits for a given row count and reads the titles. Sorting goes through a
 * dialog of orders and is confirmed by the sort button's label. Searching uses the fragment's
 * SearchView, and filter() picks a criterion and a value on the filter screen, then returns to the
 * tabs. The last test opens a speaker, checks the header texts and that a listed session opens its
 * own details.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.column;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.row;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.tap;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.waitFor;
import static com.misalia.messefrankfurt.ui.fragment.SessionListFragmentTest.openSessions;
import static com.misalia.messefrankfurt.ui.fragment.SessionListFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** the speakers of the congress, their sort, search and filter, and a speaker's details with the sessions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionContactListFragmentTest
{
    /**
     * Assigned in speakersTab, so each test must call it before stop() runs.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    private View speakersTab() throws Exception
    {
        // The host is created here, which is why every test begins with this method.
        host = new AppHost();
        openSessions(host, 3);
        tap(host.topView(), "Speakers");
        View tab = tab(host, SessionContactListFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.sessionList);
        // The stock data has three speakers; waiting for all three rows keeps later reads from
        // seeing a half-filled list.
        assertTrue(host.runUntil(() -> list.isShown() && list.getChildCount() == 3, 5000));
        return tab;
    }

    /** The names listed on the tab, once the list holds the count of rows. */
    private List<String> names(int count) throws Exception
    {
        RecyclerView list = tab(host, SessionContactListFragment.class).getView().findViewById(R.id.sessionList);
        // Waiting on the row count also covers an empty result, where count is 0 and the column is
        // empty.
        assertTrue(host.runUntil(() -> list.getChildCount() == count, 5000));
        return column(list, R.id.title);
    }

    private void sortBy(View tab, String order) throws Exception
    {
        tab.findViewById(R.id.sort_border).performClick();
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        tap(host.topView(), order);
        // The sort button's label changes to the chosen order, which shows the choice took effect;
        // the extra 300 ms lets the list reorder.
        assertTrue(host.runUntil(() -> order.equals(((TextView) tab.findViewById(R.id.sort_button)).getText().toString()), 5000));
        host.runUntil(() -> false, 300);
    }

    @Test
    public void speakersAreSortedByNameCompanyAndCountryAndSearched() throws Exception
    {
        View tab = speakersTab();
        host.screenshot("speakers");
        assertEquals("Last name", ((TextView) tab.findViewById(R.id.sort_button)).getText().toString());
        // The default order is by last name; the "Dr." before one name does not move it to the
        // front.
        assertEquals(Arrays.asList("Tomas Brenner", "Aiko Mori", "Dr. Ilse Varga"), names(3));

        tab.findViewById(R.id.sort_border).performClick();
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        // The sort dialog offers four orders, listed in this order.
        assertEquals(Arrays.asList("Last name", "First name", "Company", "Country"), AppHost.texts(host.topView()));
        tap(host.topView(), "Country");
        assertTrue(host.runUntil(() -> "Country".equals(((TextView) tab.findViewById(R.id.sort_button)).getText().toString()), 5000));
        host.runUntil(() -> false, 300);
        host.screenshot("speakers_country");
        assertEquals(Arrays.asList("Dr. Ilse Varga", "Tomas Brenner", "Aiko Mori"), names(3));
        sortBy(tab, "First name");
        assertEquals(Arrays.asList("Aiko Mori", "Dr. Ilse Varga", "Tomas Brenner"), names(3));
        sortBy(tab, "Company");
        assertEquals(Arrays.asList("Tomas Brenner", "Aiko Mori", "Dr. Ilse Varga"), names(3));

        SessionContactListFragment speakers = tab(host, SessionContactListFragment.class);
        // The search view is expanded first so the query can be set on it.
        speakers.getSearchView().setIconified(false);
        // Not submitted: the list follows the typed text alone, narrowing to the one speaker that
        // matches.
        speakers.getSearchView().setQuery("indigo", false);
        assertEquals(Arrays.asList("Aiko Mori"), names(1));

        // A word that no speaker holds leaves the list empty and says so
        speakers.getSearchView().setQuery("zeppelin", false);
        View placeholder = tab.findViewById(R.id.placeholderLayout);
        assertTrue(host.runUntil(() -> placeholder.isShown(), 5000));
        // With the placeholder shown the list has no rows, and the placeholder holds only its
        // message.
        assertEquals(Arrays.asList(), names(0));
        assertEquals(Arrays.asList("No speakers found"), AppHost.texts(placeholder));
    }

    @Test
    public void speakersAreFilteredByCompanyAndCountry() throws Exception
    {
        speakersTab();
        filter("Company", "Dyehouse Brenner");
        assertEquals(Arrays.asList("Tomas Brenner"), names(1));
        View tab = tab(host, SessionContactListFragment.class).getView();
        // The applied filter value shows as a tag above the list.
        assertEquals(Arrays.asList("Dyehouse Brenner"), AppHost.texts(tab.findViewById(R.id.filter_tag_list)));

        // Tapping the tag removes that filter, and all three speakers return.
        tap(tab.findViewById(R.id.filter_tag_list), "Dyehouse Brenner");
        assertEquals(3, names(3).size());

        filter("Country", "Japan");
        host.screenshot("speakers_filter");
        assertEquals(Arrays.asList("Aiko Mori"), names(1));
        // The tab's view is looked up again after the trip through the filter screen instead of
        // reusing the earlier reference.
        tab = tab(host, SessionContactListFragment.class).getView();
        assertEquals(Arrays.asList("Japan"), AppHost.texts(tab.findViewById(R.id.filter_tag_list)));
    }

    private void filter(String criterion, String value) throws Exception
    {
        tab(host, SessionContactListFragment.class).getView().findViewById(R.id.filter_border).performClick();
        waitFor(host, SessionContactFilterFragment.class);
        // Tapping a criterion lists its values; the wait makes sure the wanted value is there
        // before it is tapped.
        tap(host.activity.findViewById(R.id.filterList), criterion);
        assertTrue(host.runUntil(() -> AppHost.texts(host.activity.findViewById(R.id.filterList)).contains(value), 5000));
        tap(host.activity.findViewById(R.id.filterList), value);
        host.activity.findViewById(R.id.filterApplyButton).performClick();
        // Applying the filter returns to the session tabs, which must be back before the list is
        // read.
        waitFor(host, SessionTabsFragment.class);
    }

    @Test
    public void aSpeakersDetailsShowCompanyCvCountryAndSessions() throws Exception
    {
        View tab = speakersTab();
        row(tab.findViewById(R.id.sessionList), "Dr. Ilse Varga").performClick();
        SessionContactDetailsFragment details = waitFor(host, SessionContactDetailsFragment.class);
        host.screenshot("speaker_details");
        // The header's first four texts are name, company, country and CV, in that order.
        assertEquals(Arrays.asList("Dr. Ilse Varga", "Institute for Sample Textiles", "Austria",
                "Researches fibre recycling and textile life cycles."), AppHost.texts(host.topView()).subList(0, 4));
        RecyclerView sessions = details.getView().findViewById(R.id.sessionList);
        assertEquals(Arrays.asList("Keynote: The Circular Wardrobe", "Panel: Supply Chains 2030"), column(sessions, R.id.title));

        row(sessions, "Panel: Supply Chains 2030").performClick();
        // Tapping a session row opens that session's details, identified by its id.
        assertEquals("s-panel", waitFor(host, SessionDetailsFragment.class).getSession().getId());
    }
}

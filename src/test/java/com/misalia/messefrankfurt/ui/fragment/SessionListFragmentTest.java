/*
 * Exercises the Sessions tab: its order, the sort dialog, search with and without hits, the jump
 * to the next session today and pull to refresh. It also holds two helpers that other tests
 * import. tab() finds a child fragment of the visible tabs screen by type. openSessions() starts
 * the app at the dashboard, opens the congress tile and returns the list once it holds the
 * expected number of rows. Each test builds its own host, one of them with a server fed hand-built
 * session data, and the After method stops it.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.column;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.openTile;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.pullDown;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.row;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.start;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** the Sessions tab of the congress with its search, sort, jump to today and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionListFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** The tab of the congress screen shown, of the type given. */
    static <T extends Fragment> T tab(AppHost host, Class<T> type)
    {
        // The cast is unchecked, so this must only be called while the session tabs screen is the
        // visible fragment, or a ClassCastException follows.
        SessionTabsFragment tabs = (SessionTabsFragment) ((MainActivity) host.activity).getVisibleFragment();
        // Returns the first child fragment of the requested type, scanning in the child manager's
        // order.
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
            {
                return type.cast(fragment);
            }
        }
        // The AssertionError fails the calling test with the name of the missing tab type.
        throw new AssertionError("No tab " + type.getSimpleName());
    }

    /** From the dashboard's congress tile to the Sessions tab, once it lists the count of sessions. */
    static RecyclerView openSessions(AppHost host, int count) throws Exception
    {
        AppHost.grantPermissions();
        host.startAtDashboard();
        openTile(host, "Congress", SessionTabsFragment.class);
        RecyclerView list = tab(host, SessionListFragment.class).getView().findViewById(R.id.sessionList);
        // Waits up to 10 s for the adapter to exist and hold exactly count items; any other count
        // times out and fails the assertion instead of returning early.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000));
        return list;
    }

    @Test
    public void sessionsAreListedByTimeSortedAndSearched() throws Exception
    {
        host = new AppHost();
        RecyclerView list = openSessions(host, 3);
        host.screenshot("session_list");
        // The hands-on part of the workshop is one of its sub-sessions and not listed
        assertEquals(Arrays.asList("Keynote: The Circular Wardrobe", "Workshop: Natural Dyes", "Panel: Supply Chains 2030"),
                column(list, R.id.title));
        View tab = tab(host, SessionListFragment.class).getView();
        // The tab also holds an ad container whose texts include the label Ad.
        assertTrue(AppHost.texts(tab.findViewById(R.id.adContainer)).contains("Ad"));

        tab.findViewById(R.id.sort_border).performClick();
        // The sort choices open in a dialog, so the top view is the dialog and its texts are the
        // three options.
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        assertEquals(Arrays.asList("Relevance", "Location", "Time"), AppHost.texts(host.topView()));
        tap(host.topView(), "Location");
        RecyclerView byLocation = tab(host, SessionListFragment.class).getView().findViewById(R.id.sessionList);
        // Sorted by location the rows carry no subtitle; waiting for that and for three child rows
        // makes sure the re-sorted list is bound before titles are read.
        assertTrue(host.runUntil(() -> column(byLocation, R.id.subtitle).isEmpty() && byLocation.getChildCount() == 3, 5000));
        host.screenshot("session_list_location");
        assertEquals("Location", ((TextView) tab.findViewById(R.id.sort_button)).getText().toString());
        assertEquals(Arrays.asList("Keynote: The Circular Wardrobe", "Panel: Supply Chains 2030", "Workshop: Natural Dyes"),
                column(byLocation, R.id.title));

        SessionListFragment sessions = tab(host, SessionListFragment.class);
        // The search view is expanded before the query is set, and passing false sets the text
        // without submitting it.
        sessions.getSearchView().setIconified(false);
        sessions.getSearchView().setQuery("dyes", false);
        assertTrue(host.runUntil(() -> column(byLocation, R.id.title).equals(Arrays.asList("Workshop: Natural Dyes")), 5000));

        // A word that no session holds leaves the list empty and says so
        sessions.getSearchView().setQuery("zeppelin", false);
        View placeholder = tab.findViewById(R.id.placeholderLayout);
        // The same list view now has no children, and the placeholder is visible in its place.
        assertTrue(host.runUntil(() -> placeholder.isShown() && byLocation.getChildCount() == 0, 5000));
        assertEquals(Arrays.asList("No sessions found"), AppHost.texts(placeholder));
    }

    @Test
    public void theListJumpsToTheNextSessionTodayAndChecksForNewContent() throws Exception
    {
        // Builds fourteen sessions as JSON by hand, with ids s-0 to s-13, sort keys 100 to 113 and
        // start times from start(i).
        StringBuilder sessions = new StringBuilder("[");
        for (int i = 0; i < 14; i++)
        {
            sessions.append(i > 0 ? "," : "").append("{\"id\": \"s-").append(i).append("\", \"title\": \"Talk ").append(i)
                    .append("\", \"sortKey\": \"").append(100 + i).append("\", \"startDate\": \"").append(start(i)).append("\"}");
        }
        // dataWith swaps the built JSON in for the stub sessions file, so the server serves only
        // these 14.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/sessions.json", sessions.append("]").toString())));
        RecyclerView list = openSessions(host, 14);
        host.runUntil(() -> list.getChildCount() > 0, 5000);
        host.screenshot("session_list_today");
        // A first visible position above 0 shows the list scrolled on its own when it opened.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // row() finds Talk 12 among the laid-out rows, and its adapter position equals its index,
        // so the list keeps the order of the built data.
        assertEquals(12, list.getChildAdapterPosition(row(list, "Talk 12")));

        // The pull gesture needs the list at its top, so the list scrolls back first and the test
        // waits for position 0.
        list.scrollToPosition(0);
        assertTrue(host.runUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0, 5000));
        pullDown(list);
        // With unchanged server data, the refresh reports that there is no new content as a text
        // inside the list.
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("The content is up to date"), 10000));
    }
}

/*
 * Robolectric tests that drive the exhibitor list the way a user does, through ExhibitorSteps,
 * against an AppHost running the app with a stub FairServer, and check the rows shown, sticky
 * sections, placeholder, sort button and filter chips. Each test first builds its own AppHost in
 * the shared field, and the @After method stops it. Typing without the search key filters the
 * offline fragment in place. The search key instead puts a new ExhibitorListFragment with search
 * mode 2 in the container, so the tests compare fragment identity to tell the two apart. Work that
 * lands later in the looper is checked with waitFor, whose boolean each test asserts.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** the exhibitor list, its offline and online search, sort, filter chips, top box and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitorListFragmentTest
{
    /**
     * Assigned at the start of every test, before any step that can throw, so that stop() always
     * has a host to shut down.
     */
    private AppHost host;

    /**
     * Runs after each test and stops the app and stub server that the test started.
     */
    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void typingFiltersTheListAndTheSearchKeySearchesOnline() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        // Kept so that later asserts can tell whether the offline list instance is still the one
        // shown or has been replaced.
        ExhibitorListFragment offline = steps.openList();
        assertEquals(Arrays.asList("Kettleworth & Loom", "Lumivane Textiles", "Marigoldia Accessories", "Quillbrook Knitwear", "Tesserine Prints"), steps.rows());

        // The search key on an empty field searches nothing
        steps.search("", true);
        // Gives a search a chance to start; assertSame then proves that the fragment was not
        // replaced.
        steps.settle();
        assertSame(offline, steps.fragment());

        // Without submit only the local list filters, so the same fragment narrows its rows.
        steps.search("cashmere", false);
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Quillbrook Knitwear"))));

        steps.search("velvet", false);
        assertTrue(steps.waitFor(() -> steps.rows().isEmpty()));
        // An empty result hides the rows and shows the placeholder with its title.
        assertTrue(steps.main.findViewById(R.id.placeholderLayout).isShown());
        assertEquals("No exhibitors found", ((TextView) steps.main.findViewById(R.id.placeholderTitle)).getText().toString());

        // Online: the server's best hit in the name tops the results, in a list of its own
        steps.search("knit", true);
        // The online search swaps in a new fragment; its two rows are the top row plus the one
        // hit.
        assertTrue(steps.waitFor(() -> steps.fragment() != offline && steps.rows().size() == 2));
        host.screenshot("exhibitors_online_search");
        ExhibitorListFragment online = (ExhibitorListFragment) steps.fragment();
        assertEquals(2, online.getSearchMode());
        // The same exhibitor appears twice, once as the top row and once in the list below it.
        assertEquals(Arrays.asList("Quillbrook Knitwear", "Quillbrook Knitwear"), steps.rows());
        // The first laid-out child is the top row, the only one asserted to show the ad label.
        assertTrue(steps.list().getChildAt(0).findViewById(R.id.adLabel).isShown());
        // Online results start in relevance order, which the sort button shows.
        assertEquals("Relevance", ((TextView) steps.main.findViewById(R.id.sort_button)).getText().toString());
        // a later search with no hit in a name has no top row
        steps.search("cashmere", true);
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Quillbrook Knitwear"))));

        // A filter applied to the online results lands on the offline list, whose rows match its chips
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Location");
        steps.tap("Hall 4.1");
        steps.tap("Apply");
        // The very same offline instance is back, not a rebuilt one.
        assertSame(offline, steps.fragment());
        assertEquals(Collections.singletonList("Hall 4.1"), AppHost.texts(steps.main.findViewById(R.id.filter_tag_list)));
        assertTrue(steps.waitFor(() -> steps.rows().isEmpty()));
        assertTrue(steps.main.findViewById(R.id.placeholderLayout).isShown());
    }

    /** The titles and the distinct sections of all the list's entries in order; its sticky headers show the sections. */
    private static List<String> entries(RecyclerView list, boolean sections)
    {
        // Reads the adapter, so it covers every entry, not just the laid-out children that rows()
        // reads.
        ListContentStickyViewAdapter<?> adapter = (ListContentStickyViewAdapter<?>) list.getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            String entry = sections ? adapter.getItem(i).getSection() : adapter.getItem(i).getDisplayTitle();
            // Sections keep only their first appearance while titles keep every repeat, so a
            // location sort with sections 3.0, 3.0, 3.0, 4.1, 4.1, 4.1 yields [3.0, 4.1].
            if (!sections || !entries.contains(entry))
            {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Test
    public void sortByLocationOrCountryGroupsTheRows() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();

        // By location an exhibitor shows under each of its halls, in the fair's hall order
        steps.main.findViewById(R.id.sort_border).performClick();
        // The offline list offers three sort orders.
        assertEquals(Arrays.asList("A–Z", "Location", "Country"), steps.texts());
        steps.tap("Location");
        assertEquals("Location", ((TextView) steps.main.findViewById(R.id.sort_button)).getText().toString());
        // Six rows from five exhibitors: Kettleworth & Loom has booths in both halls, so it shows
        // under 3.0 and again under 4.1.
        assertEquals(Arrays.asList("Quillbrook Knitwear", "Lumivane Textiles", "Kettleworth & Loom", "Kettleworth & Loom", "Tesserine Prints", "Marigoldia Accessories"), entries(steps.list(), false));
        assertEquals(Arrays.asList("3.0", "4.1"), entries(steps.list(), true));
        host.screenshot("exhibitors_by_location");

        steps.main.findViewById(R.id.sort_border).performClick();
        steps.tap("Country");
        // By country each exhibitor shows once, and its sections run alphabetically.
        assertEquals(Arrays.asList("Tesserine Prints", "Quillbrook Knitwear", "Lumivane Textiles", "Marigoldia Accessories", "Kettleworth & Loom"), entries(steps.list(), false));
        assertEquals(Arrays.asList("France", "Germany", "Italy", "Spain", "United Kingdom"), entries(steps.list(), true));

        // With a hall chosen in the filter, an exhibitor shows once, under that hall
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Location");
        steps.tap("Hall 4.1");
        steps.tap("Apply");
        steps.main.findViewById(R.id.sort_border).performClick();
        steps.tap("Location");
        // waitFor, because the filtered and resorted list arrives later; Kettleworth & Loom now
        // appears only once.
        assertTrue(steps.waitFor(() -> entries(steps.list(), false).equals(Arrays.asList("Kettleworth & Loom", "Tesserine Prints", "Marigoldia Accessories"))));
        assertEquals(Collections.singletonList("4.1"), entries(steps.list(), true));
    }

    @Test
    public void sortingOnlineResultsSearchesAgainInThatOrder() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        // "in" is in the name of Tesserine Prints and in keywords of Fjordavik Outerwear and Quillbrook Knitwear
        steps.search("in", true);
        // Tesserine Prints comes first as the top row for its name hit, then again among the hits.
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Tesserine Prints", "Tesserine Prints", "Fjordavik Outerwear", "Quillbrook Knitwear"))));

        steps.main.findViewById(R.id.sort_border).performClick();
        // Online results offer only two orders; the location and country groupings are not
        // offered.
        assertEquals(Arrays.asList("A–Z", "Relevance"), steps.texts());
        steps.tap("A–Z");
        // Choosing A–Z runs the search again. The top row stays first, and the other three follow
        // in alphabetical order.
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Tesserine Prints", "Fjordavik Outerwear", "Quillbrook Knitwear", "Tesserine Prints"))));
        // The new search keeps the query.
        assertEquals("in", ((ExhibitorListFragment) steps.fragment()).getQuery());
        assertEquals("A–Z", ((TextView) steps.main.findViewById(R.id.sort_button)).getText().toString());

        // With press releases ticked in the filter, searching again online lists only those with one
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Press releases");
        steps.tap("Apply");
        steps.search("in", true);
        // Fjordavik Outerwear drops out once the press releases filter applies to the repeated
        // search.
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Tesserine Prints", "Quillbrook Knitwear", "Tesserine Prints"))));
    }

    @Test
    public void aFailedOnlineSearchIsReportedAndBackStillLeaves() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        // With the stub server stopped, the online search fails, and its error text is looked for
        // among the top view's texts.
        host.server.stop();
        steps.search("knit", true);
        assertTrue(steps.waitFor(() -> steps.texts().contains("The server could not be reached")));

        // Nothing runs any more, so back leaves the list
        steps.main.onBackPressed();
        steps.settle();
        // Back reaches the dashboard, so the failed search leaves nothing that holds on to back.
        assertTrue(steps.fragment() instanceof DashboardFragment);
    }

    @Test
    public void filterChipsAreRemovedOneByOneOrAllAtOnce() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Novelties");
        steps.tap("Location");
        steps.tap("Hall 4.1");
        steps.tap("Apply");
        // Only Tesserine Prints has both a novelty and a booth in hall 4.1.
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Tesserine Prints"))));
        RecyclerView chips = steps.main.findViewById(R.id.filter_tag_list);
        assertEquals(Arrays.asList("Novelties", "Hall 4.1"), AppHost.texts(chips));
        host.screenshot("exhibitors_chips");

        // Tapping a chip removes that filter alone, leaving the three hall 4.1 exhibitors.
        steps.tap("Novelties");
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Kettleworth & Loom", "Marigoldia Accessories", "Tesserine Prints"))));
        assertEquals(Collections.singletonList("Hall 4.1"), AppHost.texts(chips));

        // Reset all clears every chip, brings back all five rows, and hides its own link.
        steps.tap("Reset all");
        assertTrue(steps.waitFor(() -> steps.rows().size() == 5));
        assertTrue(AppHost.texts(chips).isEmpty());
        assertFalse(steps.main.findViewById(R.id.resetAllFilterText).isShown());
    }

    @Test
    public void pagesOfTheOnlineSearchFollowThroughTheLoadingRow() throws Exception
    {
        // Builds 45 exhibitors, ex-01 to ex-45, all in hall 3.0. %1$02d reuses the one argument
        // for id, name, sort key and stand, so n = 7 gives "Knit House 07".
        StringBuilder exhibitors = new StringBuilder("[");
        for (int n = 1; n <= 45; n++)
        {
            exhibitors.append(n > 1 ? "," : "").append(String.format("{\"id\": \"ex-%1$02d\", \"fairId\": \"apparel2027\", \"name\": \"Knit House %1$02d\", "
                    + "\"sortKey\": \"KNIT HOUSE %1$02d\", \"locations\": [{\"hall\": \"3.0\", \"stand\": \"A%1$02d\", \"type\": \"exhibitor\"}]}", n));
        }
        // Serves this list in place of the stub's exhibitors file for this test.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/exhibitors.json", exhibitors.append("]").toString())));
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.search("house", true);

        // The best hit, 40 hits and a Loading row; showing that row fetches the remaining 5
        assertTrue(steps.waitFor(() -> steps.fragment() instanceof ExhibitorListFragment && ((ExhibitorListFragment) steps.fragment()).getSearchMode() == 2
                && steps.list().getAdapter() != null && steps.list().getAdapter().getItemCount() == 42));
        ListContentStickyViewAdapter<?> adapter = (ListContentStickyViewAdapter<?>) steps.list().getAdapter();
        assertEquals("Loading", adapter.getItem(41).getContentType());
        // Bringing the Loading row, at index 41, on screen fetches the next page. The count
        // becomes 1 + 45 = 46, with the last hit at index 45.
        steps.list().scrollToPosition(41);
        assertTrue(steps.waitFor(() -> adapter.getItemCount() == 46));
        assertEquals("Knit House 45", adapter.getItem(45).getDisplayTitle());
        // The filter's total counts the hits, 45, not the top row.
        assertEquals(45, ((ExhibitorListFragment) steps.fragment()).getFilter().getResultsTotal());
    }

    @Test
    public void theSecondFairShowsItsTopProductAboveTheList() throws Exception
    {
        // Unlike start(), this goes through launch and runToMain with 1, then builds the steps on
        // the activity that results; the constructor still marks the exhibitor tip as seen.
        host = new AppHost();
        AppHost.grantPermissions();
        AppHost.returningUser();
        host.launch(null, null);
        assertTrue(host.runToMain(1));
        ExhibitorSteps steps = new ExhibitorSteps(host, (MainActivity) host.activity);
        steps.openList();

        // Its top box names a novelty product of the first exhibitor, shown as a sponsored row
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Striped Romper", "Pebblewick Kidswear", "Sproutling Shoes"))));
        View top = steps.list().getChildAt(0);
        assertEquals("Pebblewick Kidswear", ((TextView) top.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("Sponsored", ((TextView) top.findViewById(R.id.adLabel)).getText().toString());
        assertTrue(top.findViewById(R.id.adLabel).isShown());
        host.screenshot("exhibitors_top_product");

        // The product opens above its exhibitor
        steps.tap("Striped Romper");
        assertTrue(steps.fragment() instanceof ProductDetailsFragment);
        assertEquals("ex-pebblewick", ((ProductDetailsFragment) steps.fragment()).getExhibitor().getId());
        steps.main.onBackPressed();
        steps.settle();
        assertEquals("Pebblewick Kidswear", ((ExhibitorDetailsFragment) steps.fragment()).getExhibitor().getName());
    }

    /**
     * Fakes a finger dragging down from 10 px below the list's top in 20 px steps, each 1 ms per
     * px later. For distance 60: moves at +20, +40 and +60, then up at +80 ms, at top + 60. Under
     * 20 there are no moves at all.
     */
    private static void pull(RecyclerView list, int distance)
    {
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float top = list.getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, top, 0));
        for (int y = 20; y <= distance; y += 20)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, top + y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + distance + 20, MotionEvent.ACTION_UP, x, top + distance, 0));
    }

    @Test
    public void pullingTheListDownChecksForNewContent() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();

        // A short pull springs back
        pull(steps.list(), 60);
        steps.settle();
        assertFalse(steps.texts().contains("Searching for new content…"));
        assertEquals(5, steps.rows().size());

        // A 400 px pull triggers the check, which reports first that it is searching and then that
        // the content is up to date, and the rows stay the same.
        pull(steps.list(), 400);
        assertTrue(steps.waitFor(() -> steps.texts().contains("Searching for new content…")));
        assertTrue(steps.waitFor(() -> steps.texts().contains("The content is up to date")));
        assertEquals(5, steps.rows().size());
    }
}

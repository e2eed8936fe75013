/*
 * Robolectric tests of the dashboard that run the whole app against a local server through
 * AppHost; each test starts at the dashboard and is stopped afterwards. tapTile finds tiles by
 * their configured key, walking the list one position at a time. pullToRefresh ends a pull by
 * calling the layout's listener directly. The tests check that each tile opens its screen and that
 * the website tile opens a Custom Tab. They also check that download state still reaches the tiles
 * after a turn to landscape, that new server content brings a restart offer, and when the rate
 * popup shows, using the launch counter kept in SettingsManager.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivityTest;
import com.misalia.messefrankfurt.ui.adapter.DashboardRecyclerViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** the dashboard's tiles and their routes, pull to refresh with the restart offer, and the rate popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** Taps the dashboard tile of the configured key. */
    public static void tapTile(MainActivity main, String key)
    {
        // Walks the positions one by one because the list only holds views for what is on screen,
        // so a tile further down has no holder until it is scrolled to.
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        DashboardRecyclerViewAdapter adapter = (DashboardRecyclerViewAdapter) tiles.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            tiles.scrollToPosition(i);
            // Scrolling alone gets no layout pass here, so the list is measured and laid out again
            // at its present size. Only then does findViewHolderForAdapterPosition return a bound
            // holder for position i.
            tiles.measure(tiles.getMeasuredWidthAndState(), tiles.getMeasuredHeightAndState());
            tiles.layout(tiles.getLeft(), tiles.getTop(), tiles.getRight(), tiles.getBottom());
            DashboardRecyclerViewAdapter.DashboardViewHolder tile = (DashboardRecyclerViewAdapter.DashboardViewHolder) tiles.findViewHolderForAdapterPosition(i);
            // Tiles match on their item's key, not on any text shown.
            if (tile.mItem.getKey().equals(key))
            {
                tile.itemView.performClick();
                return;
            }
        }
        // Reached when no position holds the key, so a missing tile fails the test and names the
        // key.
        throw new AssertionError("No tile " + key);
    }

    /** The end of a pull: the layout calls its listener once the spinner has slid in, which Robolectric doesn't animate. */
    private static void pullToRefresh(MainActivity main) throws Exception
    {
        SwipeRefreshLayout layout = main.findViewById(R.id.swipeRefreshLayout);
        // Puts the layout into its refreshing state first, as a real pull would, so later checks
        // that the spinner stops have something to observe.
        layout.setRefreshing(true);
        // The listener is read from the layout's private field by reflection; if no such field
        // exists, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivityTest.installBrowser();
        MainActivity main = host.startAtDashboard();
        host.screenshot("dashboard");

        // news is left out here: NewsTabsFragmentTest opens its tile
        Map<String, Class<?>> routes = new LinkedHashMap<>();
        // The LinkedHashMap keeps this order, so the tiles are tapped in a fixed sequence.
        routes.put("exhibitor", ExhibitorListFragment.class);
        routes.put("ground_plan", GroundPlanFragment.class);
        routes.put("events", EventListFragment.class);
        routes.put("sessions", SessionTabsFragment.class);
        routes.put("watch_list", WatchListTabsFragment.class);
        routes.put("specials", SpecialsFragment.class);
        routes.put("trends", TrendsFragment.class);
        routes.put("audio_guide", AudioGuideFragment.class);
        routes.put("near", NearTabsFragment.class);
        routes.put("scanner", ScannerFragment.class);
        routes.put("downloads", MyDownloadsFragment.class);
        routes.put("job_offers", JobOffersFragment.class);
        routes.put("layar", LayarFragment.class);
        routes.put("connect", MyAccountFragment.class);
        for (Map.Entry<String, Class<?>> route : routes.entrySet())
        {
            tapTile(main, route.getKey());
            // Waits up to 5000 ms for the expected screen. The assertion after it carries the key
            // as its message, so a timeout reports which tile failed and which class was shown
            // instead.
            host.runUntil(() -> main.getVisibleFragment() != null && main.getVisibleFragment().getClass() == route.getValue(), 5000);
            assertEquals(route.getKey(), route.getValue(), main.getVisibleFragment().getClass());
            // Pops the whole back stack so the next tile is tapped from the dashboard again.
            while (main.getSupportFragmentManager().popBackStackImmediate())
            {
            }
            host.runUntil(() -> main.getVisibleFragment() instanceof DashboardFragment, 5000);
            // A dialog still open after the return would sit over the dashboard, so it is
            // dismissed before the next tap.
            if (host.dialog() != null)
            {
                host.dialog().dismiss();
            }
        }

        // A tile with a link opens it in a Custom Tab
        tapTile(main, "website");
        // The link is served by the local server, so its address starts with host.serverUrl, and
        // the intent is aimed at the browser installed above.
        Intent tab = MainActivityTest.nextExternalIntent();
        assertEquals(host.serverUrl + "files/web/visitor-service.html", tab.getDataString());
        assertEquals(MainActivityTest.BROWSER, tab.getPackage());
    }

    @Test
    public void aTurnedDashboardStillFollowsTheDownloads() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        // MainActivity handles the turn itself, and the dashboard builds its tiles anew
        System.out.println("DBG first adapter=" + System.identityHashCode(((RecyclerView) main.findViewById(R.id.dashboard_view)).getAdapter()));
        // Both the resource qualifiers and the configuration passed to MainActivity switch to
        // landscape. The main looper then runs for 300 ms so the rebuilt tiles settle.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration configuration = new Configuration(main.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.onConfigurationChanged(configuration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        RecyclerView t0 = main.findViewById(R.id.dashboard_view);
        for (int i = 0; i < t0.getChildCount(); i++) { DashboardRecyclerViewAdapter.DashboardViewHolder h = (DashboardRecyclerViewAdapter.DashboardViewHolder) t0.getChildViewHolder(t0.getChildAt(i)); System.out.println("DBG before " + h.mItem.getKey() + " vis=" + h.mProgressBar.getVisibility() + " adapter=" + System.identityHashCode(t0.getAdapter())); }
        // A download fails: its notice shows, and the audio guide tile's bar goes
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        // The server has no such file, so the download fails. The wait below for the notice text
        // shows that the failure reached the screen.
        app.getDownloadManager().downloadFile(Uri.parse(host.serverUrl + "files/missing.mp3"), "Tour",
                Uri.fromFile(new File(app.getCacheDir(), "missing.mp3")), "tour", "audio", app);
        TextView notice = main.findViewById(R.id.infoText);
        assertTrue(host.runUntil(() -> notice.getText().length() > 0, 10000));
        // The list is looked up again after the turn, and only the tiles attached at this moment
        // are searched.
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            DashboardRecyclerViewAdapter.DashboardViewHolder tile = (DashboardRecyclerViewAdapter.DashboardViewHolder) tiles.getChildViewHolder(tiles.getChildAt(i));
            System.out.println("DBG after " + tile.mItem.getKey() + " vis=" + tile.mProgressBar.getVisibility());
            if (tile.mItem.getKey().equals("audio_guide"))
            {
                // After the failed download ends, the audio guide tile's progress bar must be GONE
                // within 5000 ms.
                assertTrue(host.runUntil(() -> tile.mProgressBar.getVisibility() == View.GONE, 5000));
                return;
            }
        }
        throw new AssertionError("No audio guide tile");
    }

    @Test
    public void pullToRefreshOffersARestartForNewContent() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        SwipeRefreshLayout layout = main.findViewById(R.id.swipeRefreshLayout);

        // Nothing new: the spinner stops, no question
        pullToRefresh(main);
        // With nothing changed on the server, the pull ends within 10000 ms and no dialog opens.
        assertTrue(host.runUntil(() -> !layout.isRefreshing(), 10000));
        assertNull(host.dialog());

        // Adds an exhibitor on the server between pulls, so the second pull finds content the app
        // does not have yet.
        host.server.putElement("apparel2027", "exhibitors", "{\"id\": \"ex-new\", \"name\": \"Nordlicht Weavers\", \"sortKey\": \"NORDLICHT WEAVERS\"}");
        Thread.sleep(1000);
        pullToRefresh(main);
        assertTrue(host.runUntil(() -> host.dialog() != null, 10000));
        assertFalse(layout.isRefreshing());
        host.screenshot("dashboard_restart_offer");
        assertTrue(AppHost.texts(host.topView()).contains(main.getString(R.string.new_content_available_restart_app)));
        // The new exhibitor is not in the database before the restart; the pull only offers it.
        assertNull(app.getDatabaseManager().getExhibitor("ex-new"));

        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer starts a new MainActivity and finishes the old one, with up to 60000
        // ms allowed. Afterwards the database holds the new exhibitor.
        assertTrue(host.runUntil(() -> host.activity != main && host.activity instanceof MainActivity, 60000));
        assertTrue(main.isFinishing());
        assertEquals("Nordlicht Weavers", app.getDatabaseManager().getExhibitor("ex-new").getName());

        // The server can't be reached: a notice, no question
        MainActivity restarted = (MainActivity) host.activity;
        // With the server stopped, the pull puts response_server_error in the notice text and
        // offers no restart.
        host.server.stop();
        pullToRefresh(restarted);
        TextView notice = restarted.findViewById(R.id.infoText);
        assertTrue(host.runUntil(() -> notice.getText().length() > 0, 10000));
        assertEquals(restarted.getString(R.string.response_server_error), notice.getText().toString());
        assertNull(host.dialog());
    }

    @Test
    public void theRatePopupShowsOnTheFifthStartUntilRatedOrDeclined() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivityTest.installBrowser();
        SettingsManager settings = ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getSettingsManager();
        // rate_launches counts app starts. Set to 3 here, this start raises it to 4 and shows
        // nothing.
        settings.storeIntValue("rate_launches", 3);
        MainActivity main = host.startAtDashboard();
        // A condition that is never true just lets the app run for 300 ms, giving a popup time to
        // appear.
        host.runUntil(() -> false, 300);
        assertNull(host.dialog());
        assertEquals(4, settings.getIntValue("rate_launches"));

        // The fifth start shows it, on the first dashboard of the start only
        main.finish();
        // A new start with the counter at 4 is the fifth, and it shows the popup.
        host.launch(null, null);
        assertTrue(host.runUntil(() -> host.dialog() != null, 60000));
        host.screenshot("dashboard_rate");
        assertTrue(AppHost.texts(host.topView()).contains(main.getString(R.string.rate_message)));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.runUntil(() -> host.dialog() == null, 1000);
        // The neutral button sets the counter back to 0, so counting starts over.
        assertEquals(0, settings.getIntValue("rate_launches"));
        MainActivity fifth = (MainActivity) host.activity;
        // Leaving and reopening the dashboard within the same start shows no popup again.
        fifth.showFragment(SettingsFragment.class, null);
        fifth.showFragment(DashboardFragment.class, null);
        host.runUntil(() -> false, 300);
        assertNull(host.dialog());

        // Rated: never again
        settings.storeIntValue("rate_launches", 4);
        // With the counter back at 4, the next start shows the popup once more, and this time the
        // positive button is pressed.
        fifth.finish();
        host.launch(null, null);
        assertTrue(host.runUntil(() -> host.dialog() != null, 60000));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = MainActivityTest.nextExternalIntent();
        // A missing intent compares as null instead of throwing, so the assertion fails with a
        // readable message. The positive button opens the store page and sets rate_done.
        assertEquals("https://play.google.com/store/apps/details?id=com.misalia.messefrankfurt", store == null ? null : store.getDataString());
        assertTrue(settings.getBooleanValue("rate_done"));
    }
}

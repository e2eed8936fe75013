/*
 * Checks the news module under Robolectric against the stub server: the tab bar, cards that start
 * a link intent or first download and then open a press release PDF, the exhibitor link, the
 * network filter and pull-to-refresh. Each test gets a fresh host with permissions granted; main
 * is filled by openNews or by the launcher test, and page() then resolves the list of the tab
 * currently shown, waiting until it has rows. Tiles, rows and fake installed apps come from
 * MyDownloadsFragmentTest's helpers.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsViewPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** news tabs, cards that open their link or press release, the exhibitor link, the network filter and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTabsFragmentTest
{
    private AppHost host;
    /**
     * Null until the first openNews or an explicit launch; openNews starts the dashboard only
     * while it is null, so later calls reuse the same activity.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
    }

    @After
    public void stop()
    {
        host.stop();
    }

    /** The list of the tab shown. */
    private RecyclerView page() throws Exception
    {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The pager's adapter is awaited before its current item is read.
        assertTrue(host.runUntil(() -> pager.getAdapter() != null, 3000));
        NewsListFragment page = ((NewsViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        // Waits until the tab's view exists and its list has at least one row laid out; either
        // wait failing ends the test here.
        assertTrue(host.runUntil(() -> page.getView() != null && ((RecyclerView) page.getView().findViewById(R.id.newsList)).getChildCount() > 0, 3000));
        return page.getView().findViewById(R.id.newsList);
    }

    private void openNews() throws Exception
    {
        if (main == null)
        {
            main = host.startAtDashboard();
        }
        MyDownloadsFragmentTest.tapTile(host, "news");
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof NewsTabsFragment, 3000));
    }

    @Test
    public void cardsOpenTheirLinkOrPressReleaseAndTheExhibitor() throws Exception
    {
        // An https viewer and a PDF viewer are installed so the link and press release intents
        // resolve and are recorded.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        MyDownloadsFragmentTest.installApp(browser);
        MyDownloadsFragmentTest.installViewer("application/pdf");
        openNews();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Apparel Days 2027", tabs.getTabAt(0).getText().toString());
        assertEquals("Exhibitor news", tabs.getTabAt(1).getText().toString());

        // The newest post first, below the filter row
        RecyclerView social = page();
        host.screenshot("news");
        assertEquals(Arrays.asList("Filter news", "Opening Show highlights", "The best moments of the first morning in two minutes."),
                AppHost.texts(social).subList(0, 3));
        MyDownloadsFragmentTest.tapRow(social, "Opening Show highlights");
        // Tapping a post with a link starts a viewing intent for its address, recorded rather than
        // run.
        assertEquals("https://www.example.com/media/opening-highlights", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Press releases: the first tap fetches the PDF, the next opens it
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // Press rows give a title and an exhibitor name each, so every release contributes two
        // entries to the texts.
        RecyclerView press = page();
        host.screenshot("news_press");
        assertEquals(Arrays.asList("Lumivane wins the sample fabric award", "Lumivane Textiles",
                "Quillbrook opens a second knitting line", "Quillbrook Knitwear"), AppHost.texts(press).subList(0, 4));
        // The expected download is the release title plus ".pdf" in the app's file area; the first
        // tap must create it within five seconds.
        File pdf = main.getFairApp().createFile("Quillbrook opens a second knitting line.pdf");
        MyDownloadsFragmentTest.tapRow(press, "Quillbrook opens a second knitting line");
        assertTrue(host.runUntil(pdf::exists, 5000));
        // Once the file exists, a second tap opens it as application/pdf instead of fetching
        // again.
        MyDownloadsFragmentTest.tapRow(press, "Quillbrook opens a second knitting line");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());

        // The exhibitor's name opens the exhibitor
        press.getChildAt(1).findViewById(R.id.subtitle).performClick();
        // The second row's subtitle, the exhibitor name, opens that exhibitor's details with its
        // id as the "id" argument.
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof ExhibitorDetailsFragment, 3000));
        assertEquals("ex-quillbrook", main.getVisibleFragment().getArguments().getString("id"));
    }

    /** Pulls the list down from its top and lets go. */
    private void pullDown(RecyclerView list)
    {
        // Starts 10 px below the list's top, moves down in 20 px steps to 800 px with event times
        // of 1 ms per pixel, and lifts at 900 ms; these times are synthetic and do not advance the
        // looper's clock.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 800; y += 20)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    @Test
    public void theNetworkFilterAndPullToRefresh() throws Exception
    {
        openNews();
        // The filter row at the top of the list opens the filter screen.
        MyDownloadsFragmentTest.tapRow(page(), "Filter news");
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof NewsFilterFragment, 3000));
        host.screenshot("news_filter");
        ViewGroup filters = main.findViewById(R.id.layoutFilter);
        assertEquals(Arrays.asList("Facebook", "Twitter", "Instagram", "YouTube"), AppHost.texts(filters));
        // The fourth switch is toggled off and applied; the list then starts with a different post
        // and the stored filter has that network off.
        filters.getChildAt(3).performClick();
        main.findViewById(R.id.filterApplyButton).performClick();
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof NewsTabsFragment, 3000));
        assertEquals(Arrays.asList("Filter news", "Behind the scenes"), AppHost.texts(page()).subList(0, 2));
        assertFalse(MesseFrankfurtApp.getDataModelManager(main).getNewsFilter().isYouTube());

        // New content at the server
        host.server.putElement("apparel2027", "news", "{\"id\": \"news-6\", \"type\": \"blog\", \"title\": \"Day two\", \"date\": \"2027-03-17T08:00:00\"}");
        // An element added to the server after the list has loaded is what the pull must report as
        // new content.
        RecyclerView list = page();
        pullDown(list);
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("New content available"), 5000));
        host.screenshot("news_refresh");

        // Offline, the pull says so once the last message has gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds of looper clock let the previous message go before the offline pull; with no
        // active network the pull reports that instead.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullDown(list);
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("No network connection"), 5000));
    }

    @Test
    public void withoutPressReleasesThereIsNoTabBar() throws Exception
    {
        // The kids' fair, whose exhibitors have no press releases
        AppHost.returningUser();
        host.launch(null, null);
        assertTrue(host.runToMain(1));
        // main is taken from the launched activity, so openNews does not start another one.
        main = (MainActivity) host.activity;
        openNews();
        // The whole list is just the filter row and one post, and the tab bar stays hidden.
        assertEquals(Arrays.asList("Filter news", "Kidswear moves to hall 5.0", "All kidswear exhibitors in one hall this year."), AppHost.texts(page()));
        assertFalse(main.findViewById(R.id.tabs).isShown());
    }
}

/*
 * Runs the full app through AppHost to check how ads are shown. The first test opens the
 * advertisement test screen from a hidden drawer entry, scrolls its list row by row to read each
 * ad position's label and banner, and checks that the banners come back after a trip to settings.
 * The second test checks the dashboard's portrait banner size for the screen width, that a failed
 * load hides its container, and that the event list shows a banner of its own. Each test creates
 * its own host, and stop ends it after the test.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.widget.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** the advertisement test screen, and the ad containers that size and hide themselves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementTestFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void theTestScreenLoadsOneBannerPerAdPosition() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        // The drawer hides the entry, but it still opens the screen
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.drawer_advertisement_test).isVisible());
        // performIdentifierAction runs the item's action even though the item is hidden.
        drawer.getMenu().performIdentifierAction(R.id.drawer_advertisement_test, 0);
        host.runUntil(() -> main.getVisibleFragment() instanceof AdvertisementTestFragment, 5000);
        // A condition that never holds lets the host run for the whole 300 ms, so the banners can
        // load before the screenshot.
        host.runUntil(() -> false, 300);
        host.screenshot("advertisement_test");

        RecyclerView banners = main.findViewById(R.id.bannerList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < banners.getAdapter().getItemCount(); i++)
        {
            // Each position is scrolled in and given time to lay out, because an off-screen
            // position has no view holder to read.
            banners.scrollToPosition(i);
            host.runUntil(() -> false, 100);
            View row = banners.findViewHolderForAdapterPosition(i).itemView;
            rows.addAll(AppHost.texts(row));
        }
        // Nine ad positions, each row giving its label followed by the banner's "Ad" text.
        assertEquals(Arrays.asList("ad_dashboard (101)", "Ad", "ad_downloads (102)", "Ad", "ad_events (103)", "Ad",
                "ad_ground_plan (104)", "Ad", "ad_news (105)", "Ad", "ad_exhibitor_list (106)", "Ad",
                "ad_session_contacts (107)", "Ad", "ad_sessions (108)", "Ad", "ad_watchlist (109)", "Ad"), rows);

        // Back from another screen, the screen's new list shows the banners again
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        host.runUntil(() -> main.getVisibleFragment() instanceof SettingsFragment, 5000);
        main.onBackPressed();
        host.runUntil(() -> main.getVisibleFragment() instanceof AdvertisementTestFragment, 5000);
        RecyclerView shownAgain = main.findViewById(R.id.bannerList);
        // Waits until the list found after the return has laid out at least one row.
        assertTrue(host.runUntil(() -> shownAgain.getChildCount() > 0, 5000));
    }

    @Test
    public void aListsBannerShowsInItsOrientationAndHidesWhenTheLoadFails() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        host.runUntil(() -> false, 300);
        View portrait = main.findViewById(R.id.portraitContainer);
        AdView banner = main.findViewById(R.id.adPortrait);
        assertEquals(View.VISIBLE, portrait.getVisibility());
        // On this screen only the portrait container shows; the landscape one is gone.
        assertEquals(View.GONE, main.findViewById(R.id.landscapeContainer).getVisibility());
        // A phone's banner: the fitting width for the screen, 50 dp high
        float density = main.getResources().getDisplayMetrics().density;
        int widthDp = (int) (main.getResources().getDisplayMetrics().widthPixels / density);
        // Widths fall into buckets: under 360 dp gives 300, under 480 gives 360, and anything
        // wider gives 480, so a 400 dp wide screen expects 360. Pixel sizes are turned back into
        // dp by dividing by the density and rounding.
        assertEquals(widthDp < 360 ? 300 : widthDp < 480 ? 360 : 480, Math.round(banner.getWidth() / density));
        assertEquals(50, Math.round(banner.getHeight() / density));

        // The ad service reports a failed load
        DashboardFragment dashboard = (DashboardFragment) main.getVisibleFragment();
        // Called straight on the dashboard as the ad callback, with a reason text.
        dashboard.onAdLoadFail(banner, "no fill");
        assertEquals(View.GONE, portrait.getVisibility());

        // A list has its own
        DashboardFragmentTest.tapTile(main, "events");
        host.runUntil(() -> main.getVisibleFragment() instanceof EventListFragment, 5000);
        host.runUntil(() -> false, 300);
        // Searched in the event list's own view, so it finds that screen's container and not
        // another view with the same id.
        View events = main.getVisibleFragment().getView().findViewById(R.id.portraitContainer);
        assertEquals(View.VISIBLE, events.getVisibility());
        assertEquals("Ad", AppHost.texts(events).get(0));
    }
}

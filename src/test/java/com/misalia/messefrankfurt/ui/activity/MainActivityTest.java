/*
 * Checks the navigation drawer and the back-press handling of MainActivity. The opening-times
 * entry opens a web page in a browser tab and leaves the drawer open, while screen entries close
 * it and swap the visible fragment without building a back stack. Back first closes an open
 * drawer, then returns to the dashboard, and at the dashboard needs a second press within a time
 * window to finish. The public helpers install a fake browser and read intents sent to other apps,
 * and other tests use them too.
 */
package com.misalia.messefrankfurt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.ImprintFragment;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.ServicesFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** the navigation drawer's entries and the double back press that leaves the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * Package of the fake browser; tests compare an opened intent's package with it.
     */
    public static final String BROWSER = "com.android.chrome";

    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** Installs a browser that opens http links and offers Custom Tabs, as on most phones. */
    public static void installBrowser()
    {
        // Registers an activity for http and https VIEW intents and a Custom Tabs service in the
        // same package, so a query for a Custom Tabs provider finds this package.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, links);
        ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".CustomTabsService");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** The next intent that the app sent to another app, read before AppHost.runUntil takes it. */
    public static Intent nextExternalIntent()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the drawer's slide to its end, which moves on only as the clock runs and the screen is drawn. */
    private static void settle(View view)
    {
        // Idling moves the clock on and drawing lets the slide step forward; the second round
        // completes what the first started.
        for (int i = 0; i < 2; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View root = view.getRootView();
            // createBitmap throws on a zero width or height, so the root must already be laid out.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private Class<?> open(MainActivity main, int drawerEntry) throws Exception
    {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Triggers the item's navigation handling just as a tap would.
        drawer.getMenu().performIdentifierAction(drawerEntry, 0);
        // The 300 ms run lets the fragment transaction and the drawer's close start before the
        // slide is settled.
        host.runUntil(() -> false, 300);
        settle(main.findViewById(R.id.drawer_layout));
        return main.getVisibleFragment().getClass();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        installBrowser();
        MainActivity main = host.startAtDashboard();

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        host.screenshot("drawer");
        NavigationView entries = main.findViewById(R.id.nav_view);
        // An external page: it opens in the browser's tab and the drawer stays open.
        entries.getMenu().performIdentifierAction(R.id.drawer_openingtimes, 0);
        Intent tab = nextExternalIntent();
        // The page URL is built from the stub server's address.
        assertEquals(host.serverUrl + "files/web/opening-times.html", tab.getDataString());
        assertEquals(BROWSER, tab.getPackage());
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        assertEquals(MyAccountFragment.class, open(main, R.id.drawer_myaccount));
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(ServicesFragment.class, open(main, R.id.drawer_services));
        assertEquals(SettingsFragment.class, open(main, R.id.drawer_settings));
        assertEquals(ImprintFragment.class, open(main, R.id.drawer_imprint));
        assertEquals("Imprint", AppHost.texts(main.findViewById(R.id.toolbar)).get(0));
        assertEquals(DashboardFragment.class, open(main, R.id.drawer_dashboard));
        // After all these switches the back stack is empty, so drawer navigation replaces the
        // visible screen instead of stacking screens.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backTwiceWithinTheTimeLeavesTheDashboard() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();

        // Back closes an open drawer first
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // The first press only closes the drawer, with no exit toast.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A screen above the dashboard goes back to it
        open(main, R.id.drawer_settings);
        main.onBackPressed();
        host.runUntil(() -> false, 300);
        assertTrue(main.getVisibleFragment() instanceof DashboardFragment);
        assertNull(ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        // At the dashboard, one press only shows the exit confirmation.
        assertEquals(main.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Too late for the second press: it asks again
        Thread.sleep(3600);
        // Cleared so the assertion below sees a toast shown again, not the earlier one.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // This press comes right after the one that showed the toast, so it is within the window
        // and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

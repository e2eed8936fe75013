/*
 * Two tests tap the dashboard's AR tile, one with and one without an external app that takes a
 * custom scan scheme; install() registers such apps in Robolectric's package manager. Without the
 * app, no external intent starts and the in-app screen appears. Its store button then sends a
 * market-scheme intent once a store activity has been registered. With the app, the tile starts
 * the scan intent and the dashboard stays on screen.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** the AR tile opens the external app, or without it the screen that points to the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayarFragmentTest
{
    private AppHost host;

    /**
     * Stops the host created by the test.
     */
    @After
    public void stop()
    {
        host.stop();
    }

    private static void install(String component, String action, String scheme)
    {
        // component is in the flattened "package/.Class" form. The activity gets a filter for one
        // action, the default category and one scheme, so only view intents with that scheme
        // resolve to it.
        ComponentName app = ComponentName.unflattenFromString(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void withoutTheAppTheScreenLeadsToTheStore() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        DashboardFragmentTest.tapTile(main, "layar");
        // No external intent is expected, because nothing handles the scan scheme in this test.
        assertNull(MainActivityTest.nextExternalIntent());
        host.runUntil(() -> main.getVisibleFragment() instanceof LayarFragment, 5000);
        host.screenshot("layar");
        assertEquals("AR view", AppHost.texts(main.findViewById(R.id.toolbar)).get(0));
        assertEquals("Point your camera at the marked posters in the halls.", ((TextView) main.findViewById(R.id.headerText)).getText().toString());

        // The store activity is registered only after the screen is up, just before its button is
        // tapped.
        install("com.android.vending/.Details", Intent.ACTION_VIEW, "market");
        main.findViewById(R.id.playStoreButton).performClick();
        assertEquals("market://details?id=com.layar", MainActivityTest.nextExternalIntent().getDataString());
    }

    @Test
    public void theInstalledAppOpensDirectly() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        // The app is registered before the host starts, so the first tap on the tile already finds
        // it.
        install("com.layar/.Scan", Intent.ACTION_VIEW, "arscan");
        MainActivity main = host.startAtDashboard();
        DashboardFragmentTest.tapTile(main, "layar");
        Intent scan = MainActivityTest.nextExternalIntent();
        assertEquals("arscan://apparel2027", scan.getDataString());
        // A condition that is never true waits the full 300 ms, giving the app time to change
        // screens; afterwards the dashboard must still be the visible fragment.
        host.runUntil(() -> false, 300);
        assertTrue(main.getVisibleFragment() instanceof DashboardFragment);
    }
}

/*
 * Checks that the specials list, reached from its dashboard tile, shows two entries and that each
 * entry starts a view intent for its link. Helpers from MyDownloadsFragmentTest tap the tile,
 * fetch the list, tap rows and register fake apps. The first row is tapped before any browser
 * exists, so the error toast is checked first; the order matters because a registered app stays
 * for the rest of the test.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** the fair's specials, each opening its link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void aSpecialOpensItsLinkAndSaysSoWhenNothingCan() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        MyDownloadsFragmentTest.tapTile(host, "specials");
        RecyclerView list = MyDownloadsFragmentTest.list(host, R.id.specialsList);
        host.screenshot("specials");
        assertEquals(Arrays.asList("Denim Lab", "Green Fabrics Route"), AppHost.texts(list));

        // No browser yet
        MyDownloadsFragmentTest.tapRow(list, "Denim Lab");
        // With no app for the https link, the fragment shows a toast naming the special instead of
        // starting anything.
        assertEquals("An error occurred while loading Denim Lab.", ShadowToast.getTextOfLatestToast());

        // One activity for ACTION_VIEW with https data is enough for the second link to resolve.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        MyDownloadsFragmentTest.installApp(browser);
        MyDownloadsFragmentTest.tapRow(list, "Green Fabrics Route");
        // The started intent carries the special's link as its data.
        assertEquals("https://www.example.com/appareldays/green-route",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}

/*
 * Tests the trends screen. With the stub server running it shows the server's trends, and with the
 * server stopped it falls back to a bundled set. Each test gets a fresh host and main activity
 * from the Before method. shown() waits until the visible fragment's list with a given id has
 * rows. The drill-down test moves through category, link, gallery, slideshow, share, document and
 * hall plan in that order, using back presses to climb between them. Fake apps registered up front
 * let the browser, PDF and image share intents resolve, and nextStarted() reads each intent off
 * the shadow application.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** trends from the server, else the bundled ones; hall plan, categories, document, links, gallery, slideshow and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendsFragmentTest
{
    private AppHost host;
    private MainActivity main;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        main = host.startAtDashboard();
    }

    @After
    public void stop()
    {
        host.stop();
    }

    private RecyclerView openTrends() throws Exception
    {
        MyDownloadsFragmentTest.tapTile(host, "trends");
        return MyDownloadsFragmentTest.list(host, R.id.trendList);
    }

    private RecyclerView shown(int id) throws Exception
    {
        // Waits up to 3 s until a fragment is visible, has a view, and its list with this id has
        // laid-out children.
        assertTrue(host.runUntil(() -> main.getVisibleFragment() != null && main.getVisibleFragment().getView() != null
                && ((RecyclerView) main.getVisibleFragment().getView().findViewById(id)).getChildCount() > 0, 3000));
        return main.getVisibleFragment().getView().findViewById(id);
    }

    private Intent nextStarted()
    {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void remoteTrendsDrillDownToTheirDocumentLinksGalleryAndSlideshow() throws Exception
    {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        MyDownloadsFragmentTest.installApp(browser);
        // The PDF viewer lets the leaf document later in the test resolve.
        MyDownloadsFragmentTest.installViewer("application/pdf");
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addDataType("image/*");
        MyDownloadsFragmentTest.installApp(share);

        RecyclerView categories = openTrends();
        host.screenshot("trends");
        // The header card's first text is the trend's title, and the first text of the category
        // list is its first category.
        assertEquals(Arrays.asList("Trends 2028", "Colour Stories"), Arrays.asList(
                AppHost.texts(main.findViewById(R.id.cardLayout)).get(0), AppHost.texts(categories).get(0)));
        // The in-plan marker shows here because the served trend's hall is one of the fair's
        // active halls.
        assertTrue(main.findViewById(R.id.inPlan).isShown());

        // A category with a sub-category and a link
        MyDownloadsFragmentTest.tapRow(categories, "Colour Stories");
        RecyclerView links = shown(R.id.linkList);
        host.screenshot("trends_category");
        MyDownloadsFragmentTest.tapRow(links, "Colour card");
        assertEquals("https://www.example.com/appareldays/colour-card", nextStarted().getDataString());

        // The gallery, its slideshow and the shared screenshot of the grid
        MyDownloadsFragmentTest.tapRow(shown(R.id.categoryList), "Earth tones");
        RecyclerView images = shown(R.id.imageList);
        // The gallery holds two images, and tapping the second opens the slideshow dialog at 2 of
        // 2.
        assertEquals(2, images.getAdapter().getItemCount());
        images.getChildAt(1).performClick();
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        host.screenshot("trends_slideshow");
        assertEquals(Arrays.asList("2 of 2", "Moss"), AppHost.texts(host.topView()));
        // The dialog's back button closes it, and the test waits until no dialog remains before
        // using the menu.
        host.dialog().findViewById(R.id.backButton).performClick();
        assertTrue(host.runUntil(() -> host.dialog() == null, 3000));
        // The share menu item wraps an image send intent in a chooser, and its stream URI points
        // at a JPEG file.
        shadowOf(main).clickMenuItem(R.id.options_share_trends);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".jpeg"));

        // A leaf opens its document
        main.onBackPressed();
        main.onBackPressed();
        // The two back presses climb from the gallery past the category to the trend list.
        MyDownloadsFragmentTest.tapRow(shown(R.id.trendList), "Surfaces");
        MyDownloadsFragmentTest.tapRow(shown(R.id.categoryList), "Finishing guide");
        // The leaf's document starts a view intent typed as PDF, which the viewer installed at the
        // start can take.
        Intent document = nextStarted();
        assertEquals("application/pdf", document.getType());
        assertTrue(document.getData().getPath().endsWith("finishing_guide.pdf"));

        // The header card opens the trends' hall
        main.onBackPressed();
        shown(R.id.trendList);
        // Tapping the header card opens the hall plan.
        main.findViewById(R.id.cardLayout).performClick();
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof HallPlanFragment, 3000));
    }

    @Test
    public void withoutTheServerTheBundledTrendsShow() throws Exception
    {
        // Stopping the server before the tile opens forces the bundled trends.
        host.server.stop();
        RecyclerView categories = openTrends();
        assertEquals(Arrays.asList("Colours", "Materials"), AppHost.texts(categories));
        assertEquals("Trends", AppHost.texts(main.findViewById(R.id.cardLayout)).get(0));
        // Its hall is not one of the fair's active halls
        assertFalse(main.findViewById(R.id.inPlan).isShown());
        MyDownloadsFragmentTest.tapRow(categories, "Colours");
        MyDownloadsFragmentTest.tapRow(shown(R.id.categoryList), "Warm tones");
        // The bundled gallery also holds two images.
        assertEquals(2, shown(R.id.imageList).getAdapter().getItemCount());
    }
}

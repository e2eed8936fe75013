/*
 * Robolectric tests for the exhibitor details screen. They cover its texts, the contact and link
 * taps that send intents, exhibitors represented at a location, the dropping of social networks
 * without an icon, and a card that opens a parallel fair's app. Navigation and intent capture go
 * through ExhibitorSteps: start, then openList, then tap, texts, sent and settle.
 * assertBarAboveContent is public and static and takes any details root. It checks that every
 * shown text and image lies below the top bar, and that enough pixels inside the back button
 * differ in luminance from the colour at its corner.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.server.FairServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** exhibitor details with locations, contact data, links and the parallel-fair card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitorDetailsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /**
     * Window coordinates make rectangles of views in different parents comparable.
     */
    private static Rect inWindow(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The shown texts and images below the view, but not those of the back button and the name bar. */
    private static void content(View view, View back, View nameBar, List<View> views)
    {
        // The back button, the name bar and any hidden view are skipped along with their whole
        // subtree.
        if (view == back || view == nameBar || !view.isShown())
        {
            return;
        }
        // Text views with no text are left out; every shown ImageView counts, whatever it draws.
        if ((view instanceof TextView && ((TextView) view).length() > 0) || view instanceof ImageView)
        {
            views.add(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                content(((ViewGroup) view).getChildAt(i), back, nameBar, views);
            }
        }
    }

    /**
     * A details screen shows the name, its top bar (the back button, and the name bar when there is no header
     * image) lies above everything else on it, and the back arrow stands out from what is behind it.
     */
    public static void assertBarAboveContent(AppHost host, View root, String name)
    {
        assertTrue(name + " in " + AppHost.texts(root), AppHost.find(root, name) != null);
        View back = root.findViewById(R.id.backButton);
        View nameBar = root.findViewById(R.id.nameLayoutSticky);
        Rect bar = inWindow(back);
        // The name bar only counts while it is shown; the union's bottom is then the lower of the
        // two edges.
        if (nameBar.isShown())
        {
            bar.union(inWindow(nameBar));
        }
        List<View> views = new ArrayList<>();
        content(root, back, nameBar, views);
        for (View view : views)
        {
            // The label for the failure message is the view's text, else its resource name, else
            // the view and its parent.
            String what = view instanceof TextView ? ((TextView) view).getText().toString()
                    : view.getId() != View.NO_ID ? view.getResources().getResourceName(view.getId()) : view + " in " + view.getParent();
            // Only the top edge is compared with the bar's bottom; with the bar ending at 168, a
            // view whose top is at 160 fails.
            assertTrue(what + " at " + inWindow(view) + " is under the bar " + bar, inWindow(view).top >= bar.bottom);
        }

        View window = host.topView();
        // The top window is drawn at full size into a bitmap, so real pixels can be read.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        Rect button = inWindow(back);
        // The pixel one step in from the button's top-left corner is taken as the colour behind
        // the arrow.
        int behind = bitmap.getPixel(button.left + 1, button.top + 1);
        int arrow = 0;
        for (int x = button.left; x < button.right; x++)
        {
            for (int y = button.top; y < button.bottom; y++)
            {
                int pixel = bitmap.getPixel(x, y);
                // Color.luminance lies between 0 and 1. A pixel counts as arrow when it differs by
                // more than 0.4, for example 1.0 against a background of 0.3.
                if (Math.abs(Color.luminance(pixel) - Color.luminance(behind)) > 0.4f)
                {
                    arrow++;
                }
            }
        }
        assertTrue(arrow + " pixels of the back arrow stand out", arrow > 20);
    }

    @Test
    public void detailsDialMailAndOpenTheWebsiteSocialAndShopLinksAndTheHallPlan() throws Exception
    {
        host = new AppHost();
        // Registers handlers for dialling, mail and web links, so that the taps below can start an
        // intent.
        ExhibitorSteps.install("org.example.dialer", Intent.ACTION_DIAL, "tel", null);
        ExhibitorSteps.install("org.example.mail", Intent.ACTION_SENDTO, "mailto", null);
        ExhibitorSteps.install("org.example.browser", Intent.ACTION_VIEW, "https", null);
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        assertTrue(steps.fragment() instanceof ExhibitorDetailsFragment);
        host.screenshot("exhibitor_details");
        assertBarAboveContent(host, steps.fragment().getView(), "Quillbrook Knitwear");
        assertTrue(steps.texts().containsAll(Arrays.asList("Locations", "Hall 3.0, Booth B10", "Harbour Road 7\n20457 Elmsbrook\nGermany",
                "Specification", "Knitwear for women and men, made to order.", "Product groups", "Womenswear & Menswear, Knitwear", "How our merino is spun",
                "Quillbrook opens a second knitting line", "Catalogue 2027", "Knitwear designer (m/f/d)", "Cable Cardigan", "Merino Crewneck",
                "Green Fabrics Route", "Online shop", "merino, cashmere, knitwear", "Quillbrook Knits", "Lena Hartwig", "Jonas Peltier")));

        assertEquals(1, ((ViewGroup) steps.main.findViewById(R.id.aboutUsImgLayout)).getChildCount());
        assertEquals("Quillbrook knits merino and cashmere in small series.", ((TextView) steps.main.findViewById(R.id.aboutUs)).getText().toString().trim());

        // A device that can't phone shows the number as plain text
        steps.tap("+1 202 555 0110");
        // The device has no telephony yet, so the number is plain text and tapping it starts
        // nothing.
        assertNull(steps.sent());

        steps.tap("info@quillbrook.example.com");
        assertEquals("mailto:info@quillbrook.example.com", steps.sent().getDataString());
        steps.tap("https://www.example.com/quillbrook");
        assertEquals("https://www.example.com/quillbrook", steps.sent().getDataString());
        ViewGroup social = steps.main.findViewById(R.id.social);
        assertEquals(2, social.getChildCount());
        // The second of the two social icons.
        social.getChildAt(1).performClick();
        assertEquals("https://www.example.com/company/quillbrook", steps.sent().getDataString());
        steps.tap("Online shop");
        assertEquals("https://shop.example.com/quillbrook", steps.sent().getDataString());

        steps.tap("Hall 3.0, Booth B10");
        assertTrue(steps.fragment() instanceof HallPlanFragment);

        // Back on a phone (the first back closes the plan's booth sheet)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Goes back at most three times and stops as soon as the details screen is visible again.
        for (int i = 0; i < 3 && !(steps.fragment() instanceof ExhibitorDetailsFragment); i++)
        {
            steps.main.onBackPressed();
            steps.settle();
        }
        steps.tap("+1 202 555 0110");
        Intent dial = steps.sent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 202 555 0110", dial.getDataString());
    }

    @Test
    public void exhibitorsRepresentedAtALocationExpandAndOpen() throws Exception
    {
        // Reads the stub server's exhibitor file from the working directory and edits it before
        // the host starts.
        JsonArray exhibitors = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data/apparel2027/exhibitors.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = 0; i < exhibitors.size(); i++)
        {
            JsonObject exhibitor = exhibitors.get(i).getAsJsonObject();
            // Only the first location of each exhibitor gets a list of represented exhibitors.
            JsonObject location = exhibitor.getAsJsonArray("locations").get(0).getAsJsonObject();
            if (exhibitor.get("id").getAsString().equals("ex-kettleworth"))
            {
                location.add("representedExhibitors", JsonParser.parseString("[\"ex-lumivane\", \"ex-marigoldia\"]"));
            }
            else if (exhibitor.get("id").getAsString().equals("ex-quillbrook"))
            {
                location.add("representedExhibitors", JsonParser.parseString("[\"ex-tesserine\"]"));
                // a network the app has no icon for is left out
                exhibitor.getAsJsonArray("social").add(JsonParser.parseString("{\"network\": \"tiktok\", \"url\": \"https://www.example.com/t\"}"));
            }
        }
        // The edited array replaces the exhibitor file in the stub server's data.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/exhibitors.json", exhibitors.toString())));
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        assertTrue(steps.texts().contains("with Tesserine Prints"));
        // The added network has no icon, so the count stays at two, as in the first test.
        assertEquals(2, ((ViewGroup) steps.main.findViewById(R.id.social)).getChildCount());
        steps.main.onBackPressed();

        steps.tap("Kettleworth & Loom");
        // With two represented exhibitors the location shows their count and hides their names
        // until the toggle is pressed; with one, the name is shown directly.
        assertTrue(steps.texts().contains("with 2 exhibitors"));
        assertFalse(steps.texts().contains("Lumivane Textiles"));
        steps.main.findViewById(R.id.location__exhibitor_toggle).performClick();
        steps.settle();
        host.screenshot("exhibitor_details_represented");
        assertTrue(steps.texts().containsAll(Arrays.asList("Lumivane Textiles", "Marigoldia Accessories")));
        steps.tap("Lumivane Textiles");
        // Tapping a represented exhibitor opens that exhibitor's own details, checked by its id.
        assertEquals("ex-lumivane", ((ExhibitorDetailsFragment) steps.fragment()).getExhibitor().getId());
    }

    @Test
    public void aParallelFairExhibitorOpensTheOtherAppOrItsStorePage() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        // Filters the list to the parallel fair's exhibitors, so that the wanted exhibitor is
        // listed.
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Parallel fair");
        steps.tap("Apparel Days Kids 2027");
        steps.tap("Apply");
        steps.tap("Fjordavik Outerwear");
        host.screenshot("exhibitor_details_parallel_fair");
        assertTrue(steps.texts().containsAll(Arrays.asList("Kidswear at the same time in hall 5.0, with its own app.", "Open the Apparel Days Kids app")));
        // The common actions are hidden for an exhibitor of a parallel fair.
        assertFalse(steps.main.findViewById(R.id.commonActionsLayout).isShown());

        // Not installed: its store page
        steps.tap("Open the Apparel Days Kids app");
        // With the other app missing, the tap sends a market URI for that app's package.
        assertEquals("market://details?id=org.example.appareldays.kids", steps.sent().getDataString());

        // Once a launcher activity for the package is registered, the tap launches that package,
        // with extras naming the fragment and the exhibitor id.
        ExhibitorSteps.install("org.example.appareldays.kids", Intent.ACTION_MAIN, null, null);
        steps.tap("Open the Apparel Days Kids app");
        Intent app = steps.sent();
        assertEquals("org.example.appareldays.kids", app.getComponent().getPackageName());
        assertEquals("ExhibitorDetailsFragment", app.getStringExtra("fragment"));
        assertEquals("ex-fjordavik", app.getStringExtra("id"));
    }
}

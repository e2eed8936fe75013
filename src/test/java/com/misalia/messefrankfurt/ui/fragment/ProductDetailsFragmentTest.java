/*
 * Robolectric tests that walk from the exhibitor list into a product's details screen and check
 * which sections show: texts, image pager, video, downloads and web link. The first test uses the
 * stock server data. It taps the web link and checks the intent it sends, then backs out to open a
 * second exhibitor's product whose video opens in a VideoFragment. The second test rewrites the
 * products JSON so that one product gains a second image and every other product loses its images.
 * It then checks the pager's dots and the image-less header. Each test builds its own AppHost, and
 * the shared @After stops it.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** product details with the image pager, texts, videos, downloads and the web link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductDetailsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void aProductShowsItsTextsAndDownloadAndOpensItsWebLinkAndVideo() throws Exception
    {
        host = new AppHost();
        // Registered before the app starts, so an https VIEW intent has an activity to resolve to
        // when the link row is tapped.
        ExhibitorSteps.install("org.example.browser", Intent.ACTION_VIEW, "https", null);
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        steps.tap("Merino Crewneck");
        assertTrue(steps.fragment() instanceof ProductDetailsFragment);
        host.screenshot("product_details");
        assertTrue(steps.texts().containsAll(Arrays.asList("Merino Crewneck", "100% merino, 18.5 micron", "Care instructions")));
        assertTrue(steps.main.findViewById(R.id.imageSlider).isShown());
        // This product has no video, so its video section stays hidden while the image slider
        // shows.
        assertFalse(steps.main.findViewById(R.id.videoLayout).isShown());

        steps.tap("https://shop.example.com/quillbrook/merino-crewneck");
        // The sent intent must carry exactly the tapped link as its data.
        assertEquals("https://shop.example.com/quillbrook/merino-crewneck", steps.sent().getDataString());

        // A product video plays at once
        steps.main.onBackPressed();
        // Two back presses leave the product details and then the exhibitor details, returning to
        // the list.
        steps.main.onBackPressed();
        steps.tap("Lumivane Textiles");
        steps.tap("Recycled Nylon Shell");
        // This product has no downloads, so that row is hidden, while its video row can still be
        // tapped.
        assertFalse(steps.main.findViewById(R.id.downloadLayout).isShown());
        steps.tap("Shell fabric in the wind tunnel");
        assertTrue(steps.fragment() instanceof VideoFragment);
        // The video fragment gets the media address under the "url" argument, not through the
        // intent system.
        assertEquals("https://www.example.com/media/shell-test.mp4", steps.fragment().getArguments().getString("url"));
    }

    @Test
    public void dotsFollowTheImagePagerAndAProductWithoutImagesHasNoHeader() throws Exception
    {
        // Relative path, so the test must run with the project root as working directory where the
        // stub server data lives.
        JsonArray products = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data/apparel2027/products.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = 0; i < products.size(); i++)
        {
            JsonObject description = products.get(i).getAsJsonObject().getAsJsonObject("description");
            // Only this product keeps its images and gets one more; with the one image it already
            // lists, the pager has two pages, hence two dots below.
            if (products.get(i).getAsJsonObject().get("id").getAsString().equals("prd-merino"))
            {
                description.getAsJsonArray("images").add("{server}/files/images/contact.png");
            }
            else
            {
                // Every other product loses the images key altogether, which drives the no-header
                // layout checked at the end.
                description.remove("images");
            }
        }
        // The modified array is served in place of the products file, so the app sees only this
        // data.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/products.json", products.toString())));
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        steps.tap("Merino Crewneck");
        ViewGroup dots = steps.main.findViewById(R.id.viewPagerCountDots);
        assertEquals(2, dots.getChildCount());
        // Page 0 is current at first, so its dot is white.
        assertEquals(Color.WHITE, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        ((ViewPager) steps.main.findViewById(R.id.imageSlider)).setCurrentItem(1);
        // Lets the pager's page change reach the dot colouring before the colours are read.
        steps.settle();
        host.screenshot("product_details_second_image");
        assertEquals(Color.WHITE, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        // Only the current page's dot is white; after moving to page 1 the first dot must take
        // another colour.
        assertFalse(Color.WHITE == ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // Without images the name stands in the top bar; without a link there is no web row
        steps.main.onBackPressed();
        steps.tap("Cable Cardigan");
        // With no images the collapsing app bar is hidden and the product name moves to the sticky
        // name row; no link means no web row.
        assertFalse(steps.main.findViewById(R.id.app_bar).isShown());
        assertTrue(steps.main.findViewById(R.id.nameLayoutSticky).isShown());
        assertFalse(steps.main.findViewById(R.id.productInternetLayout).isShown());
        host.screenshot("product_details_without_images");
    }
}

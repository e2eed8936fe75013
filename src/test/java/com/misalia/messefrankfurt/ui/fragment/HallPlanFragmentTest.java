/*
 * Robolectric tests with native graphics drive the app from the dashboard into a hall plan, using
 * helpers imported from GroundPlanFragmentTest, then tap plan points and read three things: the
 * bottom sheet's texts, the exhibitor list's sections and pixels the plan view draws. Plan
 * coordinates from the hall data become view pixels through SCALE, in both tapPlan and planPixel,
 * so taps and pixel reads use one mapping. Each test builds its own AppHost into host, and stop()
 * ends it after every test. The third test first feeds a changed booths file to a FairServer. The
 * tests also follow links out of the sheet to event, exhibitor, trends and near screens and back
 * to the plan.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.app;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.current;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.openGroundPlan;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.settle;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tap;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapText;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapTile;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** a hall plan with its booth sheet, outlets and events, its hall list, and the screens that open it at a booth. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HallPlanFragmentTest
{
    // Plan points of hall 3.0 on the view: the plan is 4 times its hall data, fitted into 360 pixels
    private static final float SCALE = 4 * 0.45f;

    /**
     * Assigned at the start of each test. Every helper below reads its views from host.activity,
     * so the helpers only work once a test has started the host.
     */
    private AppHost host;

    /**
     * Runs after each test to stop the host that the test created.
     */
    @After
    public void stop()
    {
        host.stop();
    }

    /** Dashboard, ground plan, hall 3.0. */
    private void openHall30() throws Exception
    {
        // Opens the ground plan, then taps raw view pixel (100, 80) on it, with no SCALE applied.
        // The title check makes the test fail here, and not at a later step, if that tap opens a
        // different hall.
        openGroundPlan(host);
        tap(host.activity.findViewById(R.id.groundPlan), 100, 80);
        settle(host);
        assertEquals("Hall 3.0", title(host));
    }

    private void tapPlan(float x, float y) throws Exception
    {
        // Multiplies plan points by SCALE (4 × 0.45 = 1.8), so the booth at plan point (160, 30)
        // is tapped near view pixel (288, 54). settle follows the tap before the sheet is read.
        tap(host.activity.findViewById(R.id.hallPlan), x * SCALE, y * SCALE);
        settle(host);
    }

    private List<String> sheet()
    {
        View sheet = host.activity.findViewById(R.id.bottomSheet);
        // Returns null while the sheet is hidden, which lets the tests assert a closed sheet with
        // assertEquals(null, sheet()). Otherwise it returns all texts inside the sheet, in the
        // order AppHost.texts gives them.
        return BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_HIDDEN ? null : AppHost.texts(sheet);
    }

    private int planPixel(float x, float y)
    {
        View plan = host.activity.findViewById(R.id.hallPlan);
        // Draws the plan view into an off-screen ARGB bitmap of the view's size and reads one
        // pixel at the scaled point. For example, (20, 15) reads near pixel (36, 27), with the
        // float product cast to int. Real colours come out because the class runs in the NATIVE
        // graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888);
        plan.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (x * SCALE), (int) (y * SCALE));
    }

    /** The section of each exhibitor in the sheet. */
    private List<String> sections()
    {
        RecyclerView list = host.activity.findViewById(R.id.exhibitorList);
        // Walks the adapter's items rather than the visible rows, so items scrolled off screen
        // count too. A header shared by several items is reported once for each item in its group.
        ListContentStickyViewAdapter<?> adapter = (ListContentStickyViewAdapter<?>) list.getAdapter();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            sections.add(adapter.getItem(i).getSection());
        }
        return sections;
    }

    @Test
    public void aTappedBoothShowsItsExhibitorsTextAndEventsAndAnOutletItsOpeningTimes() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        // Pins the favourite before the hall opens, so its booth B10 takes the highlight colour on
        // the plan's first draw.
        app().getFavoriteManager().togglePinned(app().getDataModelManager().getExhibitorById("ex-quillbrook", false));
        openHall30();
        // The sheet starts hidden because opening a hall chooses no booth.
        assertEquals(null, sheet());
        // the favourite's booth B10 in the fair's highlight colour, B20 in the booth colour
        assertEquals(0xFFE07A1F, planPixel(20, 15));
        assertEquals(0xFFE8E8E8, planPixel(80, 15));

        // B30 holds a main exhibitor and a co-exhibitor. Each exhibitor line lists all of that
        // exhibitor's booths, so the main exhibitor's line names both B30 and its booth in hall
        // 4.1.
        tapPlan(160, 30);
        host.screenshot("hall_plan_booth");
        assertEquals(Arrays.asList("Kettleworth & Loom", "Hall 3.0, Booth B30; Hall 4.1, Booth K02",
                "Tesserine Prints", "Hall 4.1, Booth C05"), sheet());
        assertEquals(Arrays.asList("Main exhibitor", "Co-exhibitor"), sections());

        // Point (50, 90) is booth F1, which has no exhibitors. The sheet shows the booth title and
        // description, then one block for each event day: date, time, category, title and
        // location.
        tapPlan(50, 90);
        assertEquals(Arrays.asList("Hall 3.0 F1", "Forum Stage: shows and talks all day",
                "Tue, 3/16/27", "10:00 - 11:00", "Fashion Forum", "Opening Show: Colours of 2028", "Hall 3.0, Forum Stage",
                "Wed, 3/17/27", "10:00 - 11:00", "Fashion Forum", "Opening Show: Colours of 2028", "Hall 3.0, Forum Stage"), sheet());

        // Point (100, 90) is an outlet. Its sheet shows name, place, text and seats, then one
        // string with a tab-separated line for each opening day.
        tapPlan(100, 90);
        host.screenshot("hall_plan_outlet");
        assertEquals(Arrays.asList("Cafe Loom", "Hall 3.0, next to the Forum", "Coffee, cakes and light lunches.", "60 seats",
                "Tue, 16 March:\t\t08:30 - 18:30\nWed, 17 March:\t\t08:30 - 18:30\nThu, 18 March:\t\t08:30 - 16:30\n"), sheet());

        // a tap beside the booths closes the sheet
        tapPlan(100, 60);
        assertEquals(null, sheet());

        // Clicking the toolbar title opens the hall list, with the ground plan listed before the
        // halls.
        host.activity.findViewById(R.id.toolbarTitle).performClick();
        settle(host);
        // halls is looked up once and reused after the second click on the title further down, so
        // that step needs the same list view instance.
        RecyclerView halls = host.activity.findViewById(R.id.hallList);
        assertEquals(Arrays.asList("Ground plan", "Hall 3.0", "Hall 4.1"), AppHost.texts(halls));
        tapText(halls, "Hall 4.1");
        settle(host);
        assertEquals("Hall 4.1", title(host));
        // The same SCALE is applied in hall 4.1, where plan point (35, 30) is booth C05.
        tapPlan(35, 30);
        assertEquals(Arrays.asList("Tesserine Prints", "Hall 4.1, Booth C05"), sheet());

        host.activity.findViewById(R.id.toolbarTitle).performClick();
        settle(host);
        tapText(halls, "Ground plan");
        settle(host);
        // Choosing the ground plan entry swaps the screen back to the ground plan fragment, not to
        // another hall plan.
        assertTrue(current(host) instanceof GroundPlanFragment);
        assertEquals("Ground plan", title(host));
    }

    @Test
    public void itOpensAtTheBoothFromExhibitorEventTrendsAndNear() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        openHall30();

        // an event of booth F1: its location leads back to F1
        tapPlan(50, 90);
        // Taps the second event day's row in the F1 sheet. The event's location link then reopens
        // hall 3.0 with F1's sheet open, which the test checks through the sheet's second text,
        // the booth description.
        tapText(host.activity.findViewById(R.id.eventList), "Wed, 3/17/27");
        settle(host);
        assertTrue(current(host) instanceof EventDetailsFragment);
        host.activity.findViewById(R.id.eventLocation).performClick();
        settle(host);
        assertEquals("Hall 3.0", title(host));
        assertEquals("Forum Stage: shows and talks all day", sheet().get(1));

        // a co-exhibitor of booth B30 stands at C05 in hall 4.1
        tapPlan(160, 30);
        // From the co-exhibitor's details, the location title leads to that exhibitor's own booth
        // C05 in hall 4.1, not back to B30.
        tapText(host.activity.findViewById(R.id.exhibitorList), "Tesserine Prints");
        settle(host);
        assertTrue(current(host) instanceof ExhibitorDetailsFragment);
        host.activity.findViewById(R.id.location_title).performClick();
        settle(host);
        assertEquals("Hall 4.1", title(host));
        assertEquals(Arrays.asList("Tesserine Prints", "Hall 4.1, Booth C05"), sheet());

        // the trends of the sample fair are shown at C30 in hall 4.1
        host.activity.onBackPressed();
        settle(host);
        host.activity.onBackPressed();
        settle(host);
        host.activity.onBackPressed();
        settle(host);
        tapTile(host, "Trends");
        // Waits up to 10000 ms for both the trends screen and a click listener on its card,
        // because performClick before the listener is set would do nothing.
        assertTrue(host.runUntil(() -> current(host) instanceof TrendsFragment
                && host.activity.findViewById(R.id.cardLayout).hasOnClickListeners(), 10000));
        host.activity.findViewById(R.id.cardLayout).performClick();
        settle(host);
        assertEquals("Hall 4.1", title(host));
        assertEquals(Arrays.asList("Hall 4.1 C30", "Trend Area: colours and surfaces of the coming season"), sheet().subList(0, 2));

        // the Denim Lab beacon names its special show, booth D1 in hall 3.0
        host.launch("NearDetailsFragment", "bc-denim-lab");
        assertTrue(host.runUntil(() -> current(host) instanceof NearDetailsFragment, 10000));
        settle(host);
        host.activity.findViewById(R.id.specialShowLayout).performClick();
        settle(host);
        assertEquals("Hall 3.0", title(host));
        assertEquals(Arrays.asList("Hall 3.0 D1", "Denim Lab: the special show on denim finishing"), sheet());
    }

    @Test
    public void theSheetHeadsMainCoAndRepresentedExhibitorsAndLinksTheBoothText() throws Exception
    {
        // Reads the stub server's booths file and edits two booths in memory. B30 gets two
        // co-exhibitors, one represented exhibitor and a description containing a link. B20 loses
        // its main exhibitor and gets two plain exhibitors.
        JsonArray booths = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/apparel2027/booths.json")), "UTF-8")).getAsJsonArray();
        for (JsonElement element : booths)
        {
            JsonObject booth = element.getAsJsonObject();
            if (booth.get("id").getAsString().equals("b-3.0-B30"))
            {
                booth.add("exhibitor", JsonParser.parseString("[\"ex-tesserine\", \"ex-fjordavik\"]"));
                booth.add("representedExhibitors", JsonParser.parseString("[\"ex-marigoldia\"]"));
                booth.addProperty("description", "Shared stand, see https://www.example.com/appareldays/shared");
            }
            else if (booth.get("id").getAsString().equals("b-3.0-B20"))
            {
                booth.remove("mainExhibitor");
                booth.add("exhibitor", JsonParser.parseString("[\"ex-lumivane\", \"ex-quillbrook\"]"));
            }
        }
        // The changed JSON is handed to AppHost.dataWith under the same file path, and the
        // FairServer built from that data backs this host, so only these two booths differ from
        // the other tests.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/booths.json", booths.toString())));
        host.startAtDashboard();
        openHall30();

        tapPlan(160, 30);
        // Each item carries its group's header, so both co-exhibitors report "Co-exhibitors (2)",
        // the header with its group's count.
        assertEquals(Arrays.asList("Main exhibitor", "Co-exhibitors (2)", "Co-exhibitors (2)", "Represented exhibitors"), sections());
        List<String> texts = sheet();
        // Every exhibitor takes two texts in the sheet, name then booths, so names sit at indexes
        // 0, 2, 4 and 6, and the booth title and description follow at 8 and 9.
        assertEquals(Arrays.asList("Kettleworth & Loom", "Tesserine Prints", "Fjordavik Outerwear", "Marigoldia Accessories"),
                Arrays.asList(texts.get(0), texts.get(2), texts.get(4), texts.get(6)));
        assertEquals(Arrays.asList("Hall 3.0 B30", "Shared stand, see https://www.example.com/appareldays/shared"), texts.subList(8, 10));

        // the link opens in the browser
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/appareldays/shared"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        TextView description = host.activity.findViewById(R.id.description);
        // getUrls returns the URL spans found in the description's text, and exactly one is
        // expected.
        URLSpan[] links = description.getUrls();
        assertEquals(1, links.length);
        links[0].onClick(description);
        // getNextStartedActivity returns the intent that the span's click started.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/appareldays/shared", opened.getDataString());

        // exhibitors without a main exhibitor share a group stand; a lone main exhibitor needs no header
        tapPlan(95, 30);
        assertEquals(Arrays.asList("Group stand", "Group stand"), sections());
        tapPlan(35, 30);
        // B10 at (35, 30) has only its main exhibitor, so the adapter reports the no_section
        // marker instead of a header.
        assertEquals(Arrays.asList("no_section"), sections());
        assertEquals(Arrays.asList("Quillbrook Knitwear", "Hall 3.0, Booth B10"), sheet().subList(0, 2));
    }
}

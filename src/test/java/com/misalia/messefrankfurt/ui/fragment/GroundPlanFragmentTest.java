/*
 * Robolectric tests of the ground plan: tapping halls at pixel positions on the plan view, the
 * hall list behind the toolbar title, the sheet for overlapping halls, favourites grouped by hall,
 * and the GPS button. Package-visible static helpers open the plan from its dashboard tile and
 * close the one-off tip only when it shows. They also tap by coordinates or by text, and settle
 * the app by moving the main looper's clock, then running the host. Plan coordinates appear in the
 * view at 0.9 scale, as the tap at 250 × 0.9, 90 × 0.9 and the pixel check at 90, 45 for plan
 * point 100, 50 rely on. Location is driven through Robolectric's ShadowLocationManager, and the
 * permission request is answered by hand.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.server.FairServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** the ground plan with its halls, the hall list, favourites by hall and the GPS position. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroundPlanFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /**
     * The fragment in the main container, which is the screen shown.
     */
    static Fragment current(AppHost host)
    {
        return ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the app for a second of its clock, so that animations and tap timeouts end. */
    static void settle(AppHost host) throws Exception
    {
        // Moving the looper's clock runs posted and delayed work; the host then runs until its 200
        // limit, because its condition never holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.runUntil(() -> false, 200);
    }

    static void tapTile(AppHost host, String title) throws Exception
    {
        // Matches a tile by any text inside it and clicks the first match; with no match it fails,
        // listing the tiles' texts.
        RecyclerView tiles = host.activity.findViewById(R.id.dashboard_view);
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            if (AppHost.texts(tiles.getChildAt(i)).contains(title))
            {
                tiles.getChildAt(i).performClick();
                settle(host);
                return;
            }
        }
        throw new AssertionError("No tile " + title + " in " + AppHost.texts(tiles));
    }

    /** A finger's tap at x, y of the view. */
    static void tap(View view, float x, float y)
    {
        long time = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point, which the view handles as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the clock 500 ms so that the tap's timeouts pass before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Clicks the clickable view that holds the text shown, below root. */
    static void tapText(View root, String text)
    {
        View view = AppHost.find(root, text);
        if (view == null)
        {
            throw new AssertionError("No " + text + " in " + AppHost.texts(root));
        }
        // Climbs from the text view to the nearest ancestor with a click listener, such as a list
        // row.
        while (!view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        view.performClick();
    }


    static MesseFrankfurtApp app()
    {
        return (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
    }

    /** From the dashboard's tile to the ground plan, past its one-off tip. */
    static GroundPlanFragment openGroundPlan(AppHost host) throws Exception
    {
        tapTile(host, "Ground plan");
        assertTrue(host.runUntil(() -> current(host) instanceof GroundPlanFragment, 5000));
        // The tip dialog shows only on the first visit, so it is closed only when present.
        if (host.dialog() != null)
        {
            host.dialog().findViewById(R.id.tutorial_close).performClick();
            settle(host);
        }
        return (GroundPlanFragment) current(host);
    }

    static String title(AppHost host)
    {
        return ((TextView) host.activity.findViewById(R.id.toolbarTitle)).getText().toString();
    }

    @Test
    public void aTappedHallOpensItsPlanAndTheTitleListsTheActiveHalls() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        host.startAtDashboard();
        tapTile(host, "Ground plan");
        // The first visit shows the tip as the top view.
        assertEquals(Arrays.asList("Tap a hall to open its hall plan."), AppHost.texts(host.topView()));
        host.dialog().findViewById(R.id.tutorial_close).performClick();
        settle(host);
        host.screenshot("ground_plan");
        View map = host.activity.findViewById(R.id.groundPlan);
        // The plan view is 360 px wide; the taps below are in its pixels.
        assertEquals(360, map.getWidth());

        // hall 5.0 is not on at this fair
        tap(map, 90, 230);
        settle(host);
        assertTrue(current(host) instanceof GroundPlanFragment);

        // 100, 80 lies inside hall 3.0, which opens its plan.
        tap(map, 100, 80);
        settle(host);
        assertTrue(current(host) instanceof HallPlanFragment);
        assertEquals("Hall 3.0", title(host));

        host.activity.onBackPressed();
        settle(host);
        assertEquals("Ground plan", title(host));
        // Tapping the title opens the list of halls on at this fair: two.
        host.activity.findViewById(R.id.toolbarTitle).performClick();
        settle(host);
        RecyclerView halls = host.activity.findViewById(R.id.hallList);
        assertEquals(Arrays.asList("Hall 3.0", "Hall 4.1"), AppHost.texts(halls));
        tapText(halls, "Hall 4.1");
        settle(host);
        assertTrue(current(host) instanceof HallPlanFragment);
        assertEquals("Hall 4.1", title(host));
    }

    @Test
    public void overlappingHallsOfferASheetToChooseFrom() throws Exception
    {
        // hall 3.0 reaches into hall 4.1 between x 220 and 300
        JsonObject hallData = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/apparel2027/hall_data.json")), "UTF-8")).getAsJsonObject();
        // The first path of the first area, hall 3.0 in the stub data. Moving its points 1 and 2
        // to x 300 widens it into hall 4.1.
        JsonArray outline = hallData.getAsJsonObject("groundPlan").getAsJsonArray("areas").get(0).getAsJsonObject()
                .getAsJsonArray("paths").get(0).getAsJsonArray();
        outline.get(1).getAsJsonObject().addProperty("x", 300);
        outline.get(2).getAsJsonObject().addProperty("x", 300);
        // The edited data is served in place of the stub's file.
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/hall_data.json", hallData.toString())));
        host.startAtDashboard();
        GroundPlanFragment groundPlan = openGroundPlan(host);

        // Plan point 250, 90 falls in the overlap; scaled by 0.9 it is pixel 225, 81.
        tap(host.activity.findViewById(R.id.groundPlan), 250 * 0.9f, 90 * 0.9f);
        settle(host);
        host.screenshot("ground_plan_overlap");
        View sheet = host.activity.findViewById(R.id.bottomSheet);
        // The sheet is expanded with both halls, and the ground plan stays shown until one is
        // chosen.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(Arrays.asList("Hall 3.0", "Hall 4.1"), AppHost.texts(sheet));
        assertTrue(current(host) == groundPlan);

        tapText(sheet, "Hall 4.1");
        settle(host);
        assertTrue(current(host) instanceof HallPlanFragment);
        assertEquals("Hall 4.1", title(host));
    }

    @Test
    public void theMenuListsFavouritesByHallAndOpensTheirBooth() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        openGroundPlan(host);
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        // no favourites, no menu
        assertEquals(0, toolbar.getMenu().size());

        // Leaves the plan before pinning, so that reopening it builds the menu with the new
        // favourites.
        host.activity.onBackPressed();
        settle(host);
        for (String id : new String[]{"ex-kettleworth", "ex-tesserine"})
        {
            // Each exhibitor is pinned through the app's own managers rather than through the UI.
            app().getFavoriteManager().togglePinned(app().getDataModelManager().getExhibitorById(id, false));
        }
        openGroundPlan(host);
        // Runs the menu item directly; it shows the favourites in the hall list view.
        toolbar.getMenu().performIdentifierAction(R.id.options_ground_plan, 0);
        settle(host);
        host.screenshot("ground_plan_favourites");
        RecyclerView list = host.activity.findViewById(R.id.hallList);
        // one row per booth, in the fair's hall order
        assertEquals(Arrays.asList("Kettleworth & Loom", "Hall 3.0 Booth B30", "Kettleworth & Loom", "Hall 4.1 Booth K02",
                "Tesserine Prints", "Hall 4.1 Booth C05"), AppHost.texts(list));

        // Tapping the name climbs to its row's listener and opens that booth's hall.
        tapText(list, "Tesserine Prints");
        settle(host);
        assertTrue(current(host) instanceof HallPlanFragment);
        assertEquals("Hall 4.1", title(host));
        // The sheet names the exhibitor and its booth.
        assertEquals(Arrays.asList("Tesserine Prints", "Hall 4.1, Booth C05"),
                AppHost.texts(host.activity.findViewById(R.id.bottomSheet)));
    }

    private static Location location(double latitude, double longitude)
    {
        // A fresh GPS fix, with a time of now and a 5 m accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private String gpsInfo()
    {
        TextView info = host.activity.findViewById(R.id.gpsInfo);
        // null when the info line is hidden, which the asserts use to mean no message.
        return info.isShown() ? info.getText().toString() : null;
    }

    private int mapPixel(int x, int y)
    {
        View map = host.activity.findViewById(R.id.groundPlan);
        // Draws the plan into a bitmap to read the colour at one pixel.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void theGpsButtonShowsThePositionOrSaysWhyNot() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        Activity activity = host.activity;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(locationManager);
        openGroundPlan(host);
        View gps = activity.findViewById(R.id.gpsButton);

        // the permission is refused: nothing is tracked
        gps.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // The request is answered as refused, so nothing is tracked and no listener is registered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle(host);
        assertEquals(null, gpsInfo());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        AppHost.grantPermissions();
        gps.performClick();
        settle(host);
        // Tracking has started, but no fix has come yet.
        assertEquals("No GPS signal", gpsInfo());
        // hall 3.0, plan point (100, 50)
        locations.simulateLocation(location(47.505, 9.203));
        settle(host);
        host.screenshot("ground_plan_gps");
        assertEquals(null, gpsInfo());
        // Plan point 100, 50 is pixel 90, 45 at 0.9 scale, where the position marker is drawn.
        assertEquals(0xFFE07A1F, mapPixel(90, 45));

        // The clock moves on 2 s before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Further north, off the fair ground.
        locations.simulateLocation(location(47.52, 9.203));
        settle(host);
        assertEquals("You are outside the fair ground", gpsInfo());

        // With both providers off the message changes, without a new fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        settle(host);
        assertEquals("Location services are switched off", gpsInfo());

        // A second tap stops tracking: the message is hidden and the listeners are removed.
        gps.performClick();
        settle(host);
        assertEquals(null, gpsInfo());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}

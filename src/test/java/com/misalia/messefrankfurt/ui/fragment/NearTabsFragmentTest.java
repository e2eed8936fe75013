/*
 * Simulates beacons and Bluetooth state under Robolectric to check the Near module: the card list
 * of messages heard nearby, the placeholders for missing Bluetooth, permission or hardware, the
 * pinned tab with swipe-to-remove and undo, and the dashboard banner. Its static helpers build a
 * host whose sample fair is held today, deliver crafted iBeacon scan results to the app's running
 * scans, broadcast Bluetooth state changes and advance the main looper's clock;
 * NearDetailsFragmentTest reuses them. Bluetooth state a test needs from the start is set on the
 * shadows before startAtDashboard, and a change at runtime also needs bluetoothSwitched so the app
 * hears of it.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** beacon messages nearby as cards, the placeholders, pinned messages and the dashboard's banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearTabsFragmentTest
{
    /**
     * Created by each test through fairToday and stopped after it.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** A server whose sample fair is held today; Bluetooth LE, the app's permissions granted and Bluetooth on. */
    static AppHost fairToday() throws Exception
    {
        // The stub server's configuration is read as UTF-8 from a path relative to the working
        // directory, and both fair dates in it are replaced by today's date in LocalDate's ISO
        // form, so the fair counts as running.
        String configurations = new String(Files.readAllBytes(Paths.get("stubs/server/data/configurations.json")), "UTF-8");
        String today = LocalDate.now().toString();
        AppHost host = new AppHost(new FairServer(AppHost.dataWith("configurations.json",
                configurations.replace("2027-03-16", today).replace("2027-03-17", today))));
        // Granted permissions, the Bluetooth LE feature and an enabled adapter are the defaults; a
        // test that needs Bluetooth off switches the adapter off on its shadow before starting the
        // activity.
        AppHost.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        return host;
    }

    static BluetoothAdapter adapter()
    {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void tapTile(AppHost host, String title)
    {
        RecyclerView tiles = host.activity.findViewById(R.id.dashboard_view);
        // Only tiles currently laid out as list children are searched; the first whose texts
        // contain the title is clicked, and no match fails the test.
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            if (AppHost.texts(tiles.getChildAt(i)).contains(title))
            {
                tiles.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No tile " + title);
    }

    /** Taps the Near tile and closes the module's one-off tip. */
    static void openNear(AppHost host) throws Exception
    {
        tapTile(host, "Near me");
        // Up to five seconds for the list; its result is not checked here, so a missing list shows
        // up at the caller's next lookup.
        host.runUntil(() -> host.activity.findViewById(R.id.beaconList) != null, 5000);
        // The dialog is closed only if one is showing, so calls after the tip has been seen pass
        // straight through.
        if (host.dialog() != null)
        {
            host.dialog().dismiss();
        }
    }

    /** Lets the time pass on the main looper's clock, running what falls due. */
    static void passes(Duration time)
    {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Hands an iBeacon advertisement of the sample beacons' uuid and major 100 to each running scan whose filter takes it. */
    static void beacon(int minor)
    {
        // Every simulated beacon shares this uuid and major; only the minor differs, and the tests
        // rely on minors 1, 2 and 3 having messages while minor 9 has none.
        UUID uuid = UUID.fromString("3b1f6c2e-7a41-4d9e-9c55-2a7e1f0c8d21");
        // The buffer holds the advertisement payload: a fixed header, the uuid's two halves, major
        // and minor as big-endian shorts and one last byte, with the rest of the 30 bytes left
        // zero.
        ByteBuffer data = ByteBuffer.allocate(30);
        data.put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 100).putShort((short) minor).put((byte) -59);
        // Each minor gets its own device address from two decimal digits, for example minor 3
        // gives 00:11:22:33:44:03, so the beacons come from distinct devices; the signal strength
        // is fixed at -60.
        ScanResult result = new ScanResult(adapter().getRemoteDevice(String.format("00:11:22:33:44:%02d", minor)),
                ScanRecord.parseFromBytes(data.array()), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // Only scans running at this moment get the result, so nothing happens while no scan runs;
        // a scan with no filters gets nothing either, since anyMatch over an empty stream is
        // false.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans())
        {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))
            {
                // The callback runs directly on the test thread, so the app receives the result
                // before this method returns, though any UI update it posts still needs the
                // looper.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The system's broadcast when Bluetooth went on or off. */
    static void bluetoothSwitched(boolean on)
    {
        // Only the broadcast is sent; the adapter's own enabled state is set separately on its
        // shadow, as the tests do before calling this.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Idling the main looper runs the registered receivers before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of an alert dialog, of the platform's or of AppCompat. */
    static void tapButton(Dialog dialog, int which)
    {
        // The AppCompat and platform AlertDialog classes are unrelated, so each needs its own
        // cast; any other dialog type fails with a ClassCastException.
        if (dialog instanceof AlertDialog)
        {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        else
        {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    /** The view of the Near tab of this type. */
    private View page(Class<?> type)
    {
        // Looks through every NearTabsFragment in the activity and returns the first child tab of
        // the given type whose view exists and is shown; none found fails the test.
        for (Fragment fragment : ((MainActivity) host.activity).getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof NearTabsFragment)
            {
                for (Fragment tab : fragment.getChildFragmentManager().getFragments())
                {
                    if (type.isInstance(tab) && tab.getView() != null && tab.getView().isShown())
                    {
                        return tab.getView();
                    }
                }
            }
        }
        throw new AssertionError("No tab " + type);
    }

    private List<String> shown()
    {
        return AppHost.texts(host.topView());
    }

    @Test
    public void beaconsNearbyShowAsCardsUntilTheyFallSilent() throws Exception
    {
        host = fairToday();
        host.startAtDashboard();
        host.dialog().dismiss();
        openNear(host);
        // With Bluetooth on and no beacon heard yet, the list shows its empty placeholder.
        assertTrue(shown().toString(), shown().contains("No messages nearby"));

        // Minors 1 and 3 have messages and minor 9 has none, which is why exactly two cards
        // result.
        beacon(1);
        beacon(3);
        beacon(9);
        host.runUntil(() -> shown().contains("Denim Lab"), 3000);
        host.screenshot("near_cards");
        List<String> texts = shown();
        assertTrue(texts.toString(), texts.contains("Welcome to Quillbrook"));
        assertFalse(texts.contains("No messages nearby"));
        RecyclerView cards = host.activity.findViewById(R.id.beaconList);
        assertEquals(2, cards.getAdapter().getItemCount());

        // a beacon not heard for 30 seconds has been left
        passes(Duration.ofSeconds(20));
        // After 20 seconds only minor 3 is heard again; 16 seconds later minor 1 was last heard 36
        // seconds ago and minor 3 only 16, so with the 30-second limit just the Denim Lab card
        // remains.
        beacon(3);
        passes(Duration.ofSeconds(16));
        host.runUntil(() -> !shown().contains("Welcome to Quillbrook"), 3000);
        assertTrue(shown().contains("Denim Lab"));
        assertEquals(1, cards.getAdapter().getItemCount());

        // Bluetooth off ends the scan: no message is nearby any more
        shadowOf(adapter()).setEnabled(false);
        // The broadcast makes the screen react to the adapter switched off just above: the list
        // empties at once and the Bluetooth placeholder appears.
        bluetoothSwitched(false);
        assertEquals(0, cards.getAdapter().getItemCount());
        assertTrue(shown().toString(), shown().contains("Switch on Bluetooth"));
    }

    @Test
    public void placeholdersTellWhatIsMissing() throws Exception
    {
        host = fairToday();
        // Off before the activity starts, so the module opens on the Bluetooth placeholder.
        shadowOf(adapter()).setEnabled(false);
        host.startAtDashboard();
        host.dialog().dismiss();
        openNear(host);
        host.screenshot("near_bluetooth_off");
        assertTrue(shown().toString(), shown().containsAll(List.of("Switch on Bluetooth", "Switch on")));

        // the enable button switches Bluetooth on; the system tells so, and the scan starts
        host.activity.findViewById(R.id.activateBluettothButton).performClick();
        // The enable button turns the adapter on at once, but the screen changes only after the
        // state broadcast that follows.
        assertTrue(adapter().isEnabled());
        bluetoothSwitched(true);
        assertTrue(shown().toString(), shown().contains("No messages nearby"));
        assertFalse(shown().contains("Switch on"));

        // without the location permission the screen asks for it; declined, it says so
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Leaving and reopening the module makes it check the permission anew; the dialog that
        // appears is declined with its negative button, which leaves the location placeholder.
        host.activity.onBackPressed();
        host.runUntil(() -> host.activity.findViewById(R.id.dashboard_view) != null, 3000);
        tapTile(host, "Near me");
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        tapButton(host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        host.runUntil(() -> host.dialog() == null, 3000);
        assertTrue(shown().toString(), shown().containsAll(List.of("Location access", "Please allow access to your location to use this feature.")));

        // a device without Bluetooth LE
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With Bluetooth LE reported missing and location still denied, reopening shows a dialog
        // that is dismissed, after which the unsupported placeholder appears.
        host.activity.onBackPressed();
        host.runUntil(() -> host.activity.findViewById(R.id.dashboard_view) != null, 3000);
        tapTile(host, "Near me");
        host.runUntil(() -> host.dialog() != null, 3000);
        host.dialog().dismiss();
        host.runUntil(() -> shown().contains("Bluetooth LE is not supported"), 3000);
        assertTrue(shown().toString(), shown().contains("This device can't receive nearby messages."));
    }

    /** Drags the view to the left across the list, as a finger does, and lets the list finish its animation. */
    private static void swipeLeft(RecyclerView list, View row)
    {
        // Coordinates are taken relative to the list, since the touch events are dispatched to it;
        // the start is at 90% of the row's width and its vertical middle.
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + row.getWidth() * 0.9f;
        float y = at[1] - origin[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each 8% of the width further left with 10 ms of clock between them, then the
        // finger lifts 80% left of the start; for a row 1000 px wide that is down at 900, moves
        // from 820 to 100, and up at 100.
        for (int i = 1; i <= 10; i++)
        {
            passes(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        // One second lets the swipe animation and the resulting removal finish.
        passes(Duration.ofSeconds(1));
    }

    private void pin(int minor, String title) throws Exception
    {
        // Expects the Near list on screen: hears the beacon, opens its card, pins the message in
        // the details and goes back, waiting until the details' pin control is gone so the next
        // step starts on the list.
        beacon(minor);
        RecyclerView cards = host.activity.findViewById(R.id.beaconList);
        host.runUntil(() -> shown().contains(title), 3000);
        for (int i = 0; i < cards.getChildCount(); i++)
        {
            if (AppHost.texts(cards.getChildAt(i)).contains(title))
            {
                cards.getChildAt(i).performClick();
            }
        }
        host.runUntil(() -> host.activity.findViewById(R.id.pinnedLayout) != null, 3000);
        host.activity.findViewById(R.id.pinnedLayout).performClick();
        host.activity.onBackPressed();
        host.runUntil(() -> host.activity.findViewById(R.id.pinnedLayout) == null, 3000);
    }

    @Test
    public void pinnedMessagesAreSwipedAwayAndBroughtBackByUndo() throws Exception
    {
        host = fairToday();
        host.startAtDashboard();
        host.dialog().dismiss();
        openNear(host);
        // Pinned in this order, the two messages appear in the same order on the pinned tab.
        pin(1, "Welcome to Quillbrook");
        pin(2, "Trend Area");

        // The tab views sit inside the TabLayout's first child, so that child's second child is
        // the pinned tab.
        TabLayout tabs = host.activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        host.runUntil(() -> shown().contains("Trend Area"), 3000);
        host.screenshot("near_pinned");
        View page = page(NearPinnedFragment.class);
        RecyclerView cards = page.findViewById(R.id.beaconList);
        assertEquals(List.of("Welcome to Quillbrook", "Try the new merino crewneck at booth B10.",
                "Trend Area", "Colours and surfaces of the coming season."), AppHost.texts(cards));

        // Swiping the first card left removes it at once and shows a bar with undo; the favorite
        // is already unpinned at this point.
        swipeLeft(cards, cards.getChildAt(0));
        host.screenshot("near_pinned_swiped");
        FavoriteManager favorites = ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getFavoriteManager();
        assertEquals(List.of("Trend Area", "Colours and surfaces of the coming season."), AppHost.texts(cards));
        assertTrue(AppHost.texts(page).containsAll(List.of("Message removed", "Undo")));
        assertFalse(favorites.isPinned("bc-quillbrook", "Beacon"));

        // undo puts it back where it was
        page.findViewById(R.id.deleteNotification).performClick();
        // The undo button, id deleteNotification, restores the card at index 0 and the favorite as
        // first in the watch list; one second lets the bar hide.
        passes(Duration.ofSeconds(1));
        assertEquals("Welcome to Quillbrook", AppHost.texts(cards).get(0));
        assertFalse(AppHost.texts(page).contains("Undo"));
        assertEquals("bc-quillbrook", favorites.getWatchList("Beacon").get(0).getId());

        // without undo the bar goes after a while and the message stays removed
        swipeLeft(cards, cards.getChildAt(1));
        // Six seconds without undo let the bar leave, so the page's texts hold only the remaining
        // card and the removal is kept.
        passes(Duration.ofSeconds(6));
        assertEquals(List.of("Welcome to Quillbrook", "Try the new merino crewneck at booth B10."), AppHost.texts(page));
        assertFalse(favorites.isPinned("bc-trends", "Beacon"));
    }

    @Test
    public void theDashboardBannerTellsOfBluetoothAndOfMessagesNearby() throws Exception
    {
        host = fairToday();
        // Off before start, so the dashboard shows the banner asking for Bluetooth.
        shadowOf(adapter()).setEnabled(false);
        host.startAtDashboard();
        host.dialog().dismiss();
        View banner = host.activity.findViewById(R.id.beaconNotification);
        passes(Duration.ofSeconds(1));
        host.screenshot("near_banner_off");
        assertEquals(List.of("Switch on Bluetooth"), AppHost.texts(banner));

        // its question switches Bluetooth on; the system tells so and the banner goes
        banner.performClick();
        // A tap asks in a dialog; its positive button switches the adapter on, and the banner only
        // hides after the state broadcast.
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        tapButton(host.dialog(), DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> adapter().isEnabled(), 3000);
        bluetoothSwitched(true);
        passes(Duration.ofSeconds(1));
        assertFalse(banner.isShown());

        // one message names itself and opens its details
        beacon(1);
        // With one message heard the banner shows its title, and a tap opens the details,
        // recognised by their pin control.
        passes(Duration.ofSeconds(1));
        host.screenshot("near_banner_one");
        assertEquals(List.of("Welcome to Quillbrook"), AppHost.texts(banner));
        banner.performClick();
        assertTrue(host.runUntil(() -> host.activity.findViewById(R.id.pinnedLayout) != null, 3000));
        // A dialog comes up along with the details and is closed before the screen is read.
        host.dialog().dismiss();
        assertTrue(shown().toString(), shown().contains("Welcome to Quillbrook"));
        // Back leads first to the Near list and then to the dashboard, so the banner opened the
        // details above the list.
        host.activity.onBackPressed();
        host.runUntil(() -> host.activity.findViewById(R.id.beaconList) != null, 3000);
        host.activity.onBackPressed();
        host.runUntil(() -> host.activity.findViewById(R.id.dashboard_view) != null, 3000);

        // several are counted and open the list
        View counted = host.activity.findViewById(R.id.beaconNotification);
        // Minor 3 joins minor 1, which is still within 30 seconds of its last signal, so after six
        // seconds the banner counts two and a tap opens the list.
        beacon(3);
        passes(Duration.ofSeconds(6));
        assertEquals(List.of("2 new messages"), AppHost.texts(counted));
        counted.performClick();
        assertTrue(host.runUntil(() -> host.activity.findViewById(R.id.beaconList) != null, 3000));
    }
}

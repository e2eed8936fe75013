/*
 * Tests the watch-list screen and its tabs against the host's server: the login prompt, syncing
 * pinned items with the account, pull to refresh, and sharing the list. Shared static helpers pin
 * items, open the watch list and answer its prompt, and find the page of a tab; the other
 * watch-list tests import them. addOnOtherDevice posts straight to the server as a second device
 * of the same account would, and serverExhibitors reads what the server holds, so each sync is
 * checked from both ends. The pause and resume steps are called by reflection to trigger the
 * background and foreground syncs.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.app;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.current;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.settle;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapText;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.tapTile;
import static com.misalia.messefrankfurt.ui.fragment.GroundPlanFragmentTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** the watch-list tabs, the login prompt, the sync with the account and the export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchListTabsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    static void pin(String... ids)
    {
        for (String id : ids)
        {
            // The id prefix picks the lookup: ex- for an exhibitor, ev- for an event, anything
            // else for a session. togglePinned flips the state, so pinning the same id twice
            // unpins it.
            app().getFavoriteManager().togglePinned(id.startsWith("ex-") ? app().getDataModelManager().getExhibitorById(id, false)
                    : id.startsWith("ev-") ? app().getDataModelManager().getEvent(id) : app().getDataModelManager().getSession(id));
        }
    }

    /** The watch-list tile; the login prompt, if it comes, is answered with the button given. */
    static void openWatchList(AppHost host, int promptButton) throws Exception
    {
        // Waits up to 5000 for the tabs fragment and settles before looking for a prompt. A
        // promptButton of 0 means no prompt is expected and nothing is clicked. Any other value
        // must be a DialogInterface button constant, and the prompt must show exactly those three
        // texts.
        tapTile(host, "Watch list");
        assertTrue(host.runUntil(() -> current(host) instanceof WatchListTabsFragment, 5000));
        settle(host);
        if (promptButton != 0)
        {
            assertEquals(Arrays.asList("Log in to synchronise your watch list with your account.", "Cancel", "LOG IN"),
                    AppHost.texts(host.topView()));
            ((AlertDialog) host.dialog()).getButton(promptButton).performClick();
            settle(host);
        }
    }

    /** The page of the tab shown: 0 the exhibitors, 1 the events, 2 the sessions. */
    static View page(AppHost host, int tab)
    {
        // Idling the main looper after setCurrentItem lets the pager create the page fragment
        // before it is searched for.
        ViewPager pager = host.activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // The tab index picks the expected class from a three-element array, so a tab outside 0 to
        // 2 throws.
        Class<?> type = new Class<?>[]{WatchlistExhibitorFragment.class, WatchlistEventFragment.class, WatchlistSessionFragment.class}[tab];
        for (Fragment fragment : current(host).getChildFragmentManager().getFragments())
        {
            // Only a fragment of that class with a created view counts; fragments the pager keeps
            // without a view are skipped, and if none is found an AssertionError is thrown.
            if (type.isInstance(fragment) && fragment.getView() != null)
            {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + tab);
    }

    /** A finger pulls the list down from its top and lets go. */
    private void pullDown(RecyclerView list) throws Exception
    {
        // All events share one down time. The moves go from y 60 to 420 in steps of 60, seven in
        // all, each stamped y ms after the down. The up comes at 500 ms at y 420, a 400 pixel pull
        // from the down at y 20.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 60)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }

    private List<String> serverExhibitors()
    {
        // The server's exhibitor list for this fair and account, in the server's order.
        return host.server.getWatchList("apparel2027", "visitor@example.com", "exhibitor");
    }

    /** Another device of the account adds an exhibitor to its watch list. */
    private void addOnOtherDevice(String exhibitorId) throws Exception
    {
        // The trailing slash is dropped so the path joins with a single slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.serverUrl.replaceAll("/$", "") + "/fairs/apparel2027/watchlist").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream())
        {
            // The body carries the account credentials and an insert of the one id under
            // exhibitor.
            out.write(("{\"name\": \"visitor@example.com\", \"password\": \"secret\", \"exhibitor\": {\"insert\": [\"" + exhibitorId + "\"]}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A response of 200 confirms the server took the insert before the test goes on.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void theLoginPromptComesOncePerVersionAndTheWatchListSyncsWithTheAccount() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        pin("ex-kettleworth", "ex-quillbrook", "ev-knit-talk");

        // Three items are pinned before any login; the positive button of the prompt leads to My
        // account.
        openWatchList(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(host) instanceof MyAccountFragment);
        host.activity.findViewById(R.id.accountStartLoginButton).performClick();
        ((EditText) host.activity.findViewById(R.id.editAccountUser)).setText("visitor@example.com");
        ((EditText) host.activity.findViewById(R.id.editAccountPassword)).setText("secret");
        host.activity.findViewById(R.id.accountLoginButton).performClick();
        assertTrue(host.runUntil(() -> current(host) instanceof WatchListTabsFragment, 5000));
        settle(host);
        host.screenshot("watch_list");
        assertEquals("Watch list", title(host));
        assertEquals(Arrays.asList("Exhibitors", "Events", "Sessions"), AppHost.texts(host.activity.findViewById(R.id.tabs)));
        // After the first login the server holds the exhibitors and the event that were pinned
        // only locally, so logging in uploads the local list.
        assertEquals(Arrays.asList("ex-kettleworth", "ex-quillbrook"), serverExhibitors());
        assertEquals(Arrays.asList("ev-knit-talk"), host.server.getWatchList("apparel2027", "visitor@example.com", "event"));

        // the prompt comes once per version
        host.activity.onBackPressed();
        settle(host);
        // Opening again with 0 as the prompt button expects no prompt, and the null dialog
        // confirms it.
        openWatchList(host, 0);
        assertNull(host.dialog());

        // a change is synced when the app goes to the background
        RecyclerView list = page(host, 0).findViewById(R.id.exhibitorsList);
        // Quillbrook, the last row, leaves the watch list
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.favoriteStar).performClick();
        settle(host);
        assertFalse(AppHost.texts(list).contains("Quillbrook Knitwear"));
        // as Robolectric's activity controller pauses and resumes
        ReflectionHelpers.callInstanceMethod(host.activity, "performPause");
        // The server drops the unpinned exhibitor once the pause has run; the wait allows up to
        // 5000.
        assertTrue(host.runUntil(() -> serverExhibitors().equals(Arrays.asList("ex-kettleworth")), 5000));

        // and the watch list is synced when the app comes back
        addOnOtherDevice("ex-tesserine");
        // performResume is called with a boolean and a String, and once it has run the exhibitor
        // added on the server shows as pinned locally.
        ReflectionHelpers.callInstanceMethod(host.activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "resume"));
        assertTrue(host.runUntil(() -> app().getFavoriteManager().isPinned("ex-tesserine", "Exhibitor"), 5000));

        // the menu's account entry opens My account
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        // performIdentifierAction runs the menu item's handler as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.options_account_sync, 0);
        settle(host);
        assertTrue(current(host) instanceof MyAccountFragment);
        // The second text of the logged-in layout is the account name.
        assertEquals("visitor@example.com", AppHost.texts(host.activity.findViewById(R.id.loggedinLayout)).get(1));
    }

    @Test
    public void pullingDownSyncsWithTheServerOnceLoggedIn() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        pin("ex-kettleworth");
        // The prompt is cancelled, so this test starts logged out.
        openWatchList(host, DialogInterface.BUTTON_NEGATIVE);
        RecyclerView list = page(host, 0).findViewById(R.id.exhibitorsList);
        // by location, the first row has a hall header above it
        page(host, 0).findViewById(R.id.sort_border).performClick();
        settle(host);
        // Picks the Location sort in the sort dialog.
        tapText(host.topView(), "Location");
        settle(host);

        // not logged in: the prompt again, and the list says why
        pullDown(list);
        // Without a login, the pull brings up the prompt again instead of syncing.
        settle(host);
        assertEquals("Log in to synchronise your watch list with your account.", AppHost.texts(host.topView()).get(0));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(host);
        // After the prompt is cancelled, the list itself shows the prompt text.
        assertTrue(AppHost.texts(list).contains("Log in to synchronise your watch list with your account."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // as the account screen stores a login
        app().getSettingsManager().storeStringValue("myacount_user", "visitor@example.com");
        app().getSettingsManager().storeStringValue("myacount_pwd", "secret");
        app().getSettingsManager().storeBooleanValue("myacount_loggedin", true);
        // The three login values are stored directly rather than through the account screen; then
        // another device adds an exhibitor the local list lacks.
        addOnOtherDevice("ex-marigoldia");
        pullDown(list);
        // The pull-triggered sync brings the new exhibitor into the list, which also shows the
        // sync message.
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("Marigoldia Accessories"), 5000));
        host.screenshot("watch_list_pulled");
        assertTrue(AppHost.texts(list).contains("The watch list has been synchronised"));
        // The server now holds the exhibitor from the other device first and the locally pinned
        // one after it.
        assertEquals(Arrays.asList("ex-marigoldia", "ex-kettleworth"), serverExhibitors());
    }

    /** The entries of the shared zip, read from the file behind the app's file provider. */
    private static List<String> zipEntries(Uri uri) throws Exception
    {
        // Only the last path segment of the shared URI is used, looked up in the app's temp
        // directory, so the test reads the zip the share points at. Entry names are collected in
        // the order the zip stores them.
        File file = new File(FileUtils.getDir(RuntimeEnvironment.getApplication(), "temp"), uri.getLastPathSegment());
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file)))
        {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void theExportSharesThePageAndZipsNotesAndPhotos() throws Exception
    {
        host = new AppHost();
        host.startAtDashboard();
        pin("ex-quillbrook", "ev-knit-talk");
        openWatchList(host, DialogInterface.BUTTON_NEGATIVE);
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);

        // without photos there is nothing to zip
        toolbar.getMenu().performIdentifierAction(R.id.options_sendto, 0);
        // The share is the next activity started on the application, and it carries the watch list
        // as HTML text.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/html", share.getType());
        assertEquals("Apparel Days 2027", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Exhibitors") && text.contains("Quillbrook Knitwear\nHall 3.0, Booth B10")
                && text.contains("Events") && text.contains("Knitwear Innovations"));
        // With no photo yet, no stream is attached.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        WatchListItem item = app().getFavoriteManager().getWatchListItem("ex-quillbrook", "Exhibitor");
        // A three-byte photo file is written and its path added to the item, along with a note
        // holding <, > and &, to check that these survive into the text and the zip.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            out.write(new byte[]{1, 2, 3});
        }
        item.getPhotos().add(photo.getAbsolutePath());
        item.setNote("Ask for the merino samples <5 kg> & prices");
        // The exhibitor list is stored before the second share, so the export reads the new note
        // and photo.
        app().getFavoriteManager().storeWatchList("Exhibitor");
        toolbar.getMenu().performIdentifierAction(R.id.options_sendto, 0);
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ask for the merino samples <5 kg> & prices"));
        // The zip has a folder per section and per exhibitor, holding the photo named after the
        // exhibitor with a two-digit index, and the note as a txt file.
        assertEquals(Arrays.asList("Exhibitors/Quillbrook Knitwear/Quillbrook Knitwear_01.jpg",
                "Exhibitors/Quillbrook Knitwear/Quillbrook Knitwear.txt"), zipEntries(share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void aFairWithoutSessionsHasNoSessionsTab() throws Exception
    {
        host = new AppHost();
        // A returning user skips the onboarding; after runToMain(1), the fair's API id is checked
        // before the tabs.
        AppHost.returningUser();
        host.launch(null, null);
        assertTrue(host.runToMain(1));
        assertEquals("apparel2027b", app().getFairConfiguration().getApiFairId());
        openWatchList(host, DialogInterface.BUTTON_NEGATIVE);
        // A fair with no sessions shows only two tabs.
        assertEquals(Arrays.asList("Exhibitors", "Events"), AppHost.texts(host.activity.findViewById(R.id.tabs)));
    }
}

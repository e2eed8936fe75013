/*
 * Tests for the my-downloads screens. Before each test, start() seeds four saved downloads into
 * the database under two exhibitors. Each test then opens the screen from its dashboard tile and
 * drills into one exhibitor. One test opens a saved PDF and a saved video, then uses edit mode to
 * delete nothing and then everything, checking that the local file and the database rows are gone.
 * The other pulls the list down and waits for the file touched on the stub server to be downloaded
 * again. The static helpers for tiles, rows, lists, viewer apps and pull-to-refresh are also used
 * by other test classes.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.DashboardRecyclerViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** my downloads per exhibitor, opening, edit mode with check all and delete, and the check for changed files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDownloadsFragmentTest
{
    private AppHost host;
    private MainActivity main;
    /**
     * Set in start() and used by save and local to reach the database and the app's file
     * locations.
     */
    private MesseFrankfurtApp app;

    @Before
    public void start() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        main = host.startAtDashboard();
        app = main.getFairApp();
        app.getSettingsManager().storeBooleanValue("tutorial_downloads", true);
        // Saved earlier from the exhibitors' details: two documents and a video of Quillbrook, a video of Lumivane
        save("docs/catalogue.pdf", "ex-quillbrook", "Download", "{\"title\":\"Catalogue 2027\",\"file\":\"docs/catalogue.pdf\"}");
        save("docs/announcement.pdf", "ex-quillbrook", "Download", "{\"title\":\"Quillbrook opens a second knitting line\",\"file\":\"docs/announcement.pdf\"}");
        save("vid-quill-1", "ex-quillbrook", "Video", "{\"id\":\"vid-quill-1\",\"title\":\"How our merino is spun\","
                + "\"url\":\"https://www.example.com/media/quillbrook-spinning.mp4\"}");
        save("vid-lumi-1", "ex-lumivane", "Video", "{\"id\":\"vid-lumi-1\",\"title\":\"From bottle to fabric\","
                + "\"url\":\"https://www.example.com/media/lumivane-recycling.mp4\"}");
    }

    @After
    public void stop()
    {
        host.stop();
    }

    /** Forgets what the app's process keeps in static fields: each test is a new process, with new folders. */

    /** Taps the dashboard's tile with the key. */
    static void tapTile(AppHost host, String key) throws Exception
    {
        // Scrolls to each adapter position in turn and idles the main looper, so that position's
        // view holder exists before it is looked up. Without the scroll, tiles off screen give
        // null. Throws AssertionError when no tile has the key.
        RecyclerView tiles = host.activity.findViewById(R.id.dashboard_view);
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++)
        {
            tiles.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            DashboardRecyclerViewAdapter.DashboardViewHolder tile = (DashboardRecyclerViewAdapter.DashboardViewHolder) tiles.findViewHolderForAdapterPosition(i);
            if (key.equals(tile.mItem.getKey()))
            {
                tile.mView.performClick();
                return;
            }
        }
        throw new AssertionError("No tile " + key);
    }

    private void save(String id, String exhibitorId, String downloadType, String json)
    {
        // Inserts one row holding the item id, the owning exhibitor id, the owner type
        // "Exhibitor", the kind and the item's JSON as text.
        app.getDatabaseManager().insertDownload(new MyDownload(id, exhibitorId, "Exhibitor", downloadType, json));
    }

    private File local(String name, String content, long modified) throws Exception
    {
        // Writes a local copy at the path createFile gives and sets its modification time, so the
        // refresh test can date one copy older than the server's file.
        File file = app.createFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    /** Another app that views files of the type. */
    static void installViewer(String type) throws Exception
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(type);
        installApp(filter);
    }

    /** Another app whose activity takes the intents of the filter. */
    static void installApp(IntentFilter filter)
    {
        // Every call registers the same component, and addActivityIfNotPresent adds it only once,
        // so a second install adds another filter to the same activity.
        ComponentName app = new ComponentName("org.example.app", "org.example.app.Main");
        // Implicit intents for activities carry the default category, so a filter without it would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    /** The list with the id once it shows rows. */
    static RecyclerView list(AppHost host, int id) throws Exception
    {
        // Waits up to 5000 ms until the view exists, is shown and has at least one child, and
        // fails on timeout. The view is looked up again on every check because the fragment on
        // screen may change meanwhile.
        assertTrue(host.runUntil(() -> host.activity.findViewById(id) != null && host.activity.findViewById(id).isShown()
                && ((RecyclerView) host.activity.findViewById(id)).getChildCount() > 0, 5000));
        return host.activity.findViewById(id);
    }

    /** Taps the row that shows the text. */
    static void tapRow(RecyclerView list, String text)
    {
        // Only attached children are searched, so the row must already be laid out. After the
        // click, the main looper is idled so the click's effect is in place on return.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (AppHost.texts(list.getChildAt(i)).contains(text))
            {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row " + text + " in " + AppHost.texts(list));
    }

    private void openQuillbrook() throws Exception
    {
        tapTile(host, "downloads");
        RecyclerView exhibitors = list(host, R.id.exhibitor_list);
        host.screenshot("my_downloads");
        // Each exhibitor shows its name and count, in plural for three items and singular for one.
        assertEquals(Arrays.asList("Quillbrook Knitwear", "3 Downloads", "Lumivane Textiles", "1 Download"), AppHost.texts(exhibitors));
        tapRow(exhibitors, "Quillbrook Knitwear");
    }

    @Test
    public void savedItemsOpenAndAreDeletedInEditMode() throws Exception
    {
        // A local copy of the catalogue exists, so tapping it opens a view intent instead of
        // starting a download.
        File catalogue = local("Catalogue 2027.pdf", "saved", System.currentTimeMillis());
        installViewer("application/pdf");

        openQuillbrook();
        RecyclerView items = list(host, R.id.downloadList);
        host.screenshot("my_downloads_overview");
        tapRow(items, "Catalogue 2027");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The space in the file name appears percent-encoded in the URI.
        assertTrue(opened.getData().toString().endsWith("Catalogue%202027.pdf"));

        tapRow(items, "How our merino is spun");
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof VideoFragment, 3000));
        main.onBackPressed();

        // Delete with nothing checked keeps all and leaves the edit mode
        Button edit = main.findViewById(R.id.toolbarButton);
        // Enters edit mode and deletes with no item checked.
        edit.performClick();
        main.findViewById(R.id.delete).performClick();
        assertEquals("Edit", edit.getText().toString());
        assertEquals(3, list(host, R.id.downloadList).getChildCount());

        edit.performClick();
        host.screenshot("my_downloads_edit");
        // Check all followed by delete removes every item of this exhibitor. With none left, the
        // screen returns to the exhibitor list, the local copy is deleted and only the other
        // exhibitor's row remains in the database.
        main.findViewById(R.id.checkAll).performClick();
        main.findViewById(R.id.delete).performClick();
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof MyDownloadsFragment, 3000));
        assertEquals(Arrays.asList("Lumivane Textiles", "1 Download"), AppHost.texts(list(host, R.id.exhibitor_list)));
        assertFalse(catalogue.exists());
        assertEquals(1, app.getDatabaseManager().selectMyDownloads().size());
    }

    /** Pulls the list down, as a finger does. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception
    {
        // Sends a down at y 10, a move every 20 pixels down to 1000, then an up, all at the
        // layout's horizontal centre. Event times advance with y, so the gesture spans 1100 ms.
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20)
        {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // The spinner moves into place; at its animation's end, which Robolectric's animations don't report
        // to the view, the refresh starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is not public on View, so reflection calls it on child 1, the spinner
        // named in the comment above.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(layout.getChildAt(1));
    }

    @Test
    public void pullToRefreshDownloadsTheFilesChangedOnTheServer() throws Exception
    {
        // Reads the server's bytes first; later the test waits for the local copy's length to
        // equal theirs.
        byte[] server = Files.readAllBytes(Paths.get("stubs/server/data/files/docs/announcement.pdf"));
        File catalogue = local("Catalogue 2027.pdf", "saved", System.currentTimeMillis());
        // The second copy is dated a day (86400000 ms) back and its server file is touched, so
        // only it counts as changed. The catalogue's copy, dated now, must keep its "saved" text.
        File pressKit = local("Quillbrook opens a second knitting line.pdf", "saved", System.currentTimeMillis() - 86400000L);
        host.server.touchFile("docs/announcement.pdf");

        openQuillbrook();
        list(host, R.id.downloadList);
        SwipeRefreshLayout refresh = main.getVisibleFragment().getView().findViewById(R.id.swipeRefreshLayout);
        pullToRefresh(refresh);
        // Refreshing must already be under way right after the gesture.
        assertTrue(refresh.isRefreshing());
        // Waits up to 10000 ms for refreshing to end with the copy's length equal to the server
        // file's.
        assertTrue(host.runUntil(() -> !refresh.isRefreshing() && pressKit.length() == server.length, 10000));
        assertEquals("saved", new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
    }
}

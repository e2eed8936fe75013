/*
 * Tests the video screen reached from the saved downloads. Before each test, two Video downloads
 * of one exhibitor are seeded: one whose JSON carries a url and one that carries an HTML value.
 * openDownloads taps the downloads tile and then the exhibitor row, and openVideo taps a row by
 * title and waits for VideoFragment. rotate and fullScreen check how the activity reacts when the
 * orientation changes.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** a saved video plays its URL in the VideoView, or its HTML embed in the WebView; full screen in landscape. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFragmentTest
{
    private AppHost host;
    /**
     * Set in start from startAtDashboard and used by every helper.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        main = host.startAtDashboard();
        MesseFrankfurtApp app = main.getFairApp();
        // Marks the downloads tip as already shown, so its sheet does not appear over the list the
        // tests tap.
        app.getSettingsManager().storeBooleanValue("tutorial_downloads", true);
        // The JSON of this one has a url, which sends it to the VideoView; the second has only an
        // HTML value, which goes to the WebView.
        app.getDatabaseManager().insertDownload(new MyDownload("vid-quill-1", "ex-quillbrook", "Exhibitor", "Video",
                "{\"id\":\"vid-quill-1\",\"title\":\"How our merino is spun\",\"url\":\"https://www.example.com/media/quillbrook-spinning.mp4\"}"));
        app.getDatabaseManager().insertDownload(new MyDownload("vid-quill-2", "ex-quillbrook", "Exhibitor", "Video",
                "{\"id\":\"vid-quill-2\",\"title\":\"Autumn collection 2027\",\"value\":\"<p>Autumn collection 2027</p>\"}"));
    }

    @After
    public void stop()
    {
        host.stop();
    }

    private void openDownloads() throws Exception
    {
        MyDownloadsFragmentTest.tapTile(host, "downloads");
        MyDownloadsFragmentTest.tapRow(MyDownloadsFragmentTest.list(host, R.id.exhibitor_list), "Quillbrook Knitwear");
    }

    private VideoFragment openVideo(String title) throws Exception
    {
        MyDownloadsFragmentTest.tapRow(MyDownloadsFragmentTest.list(host, R.id.downloadList), title);
        // Waits up to 3000 for VideoFragment to become visible; the cast that follows relies on
        // this assert.
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof VideoFragment, 3000));
        return (VideoFragment) main.getVisibleFragment();
    }

    /** Turns the device; MainActivity handles the change itself (its configChanges), so the host hands it the new configuration. */
    private void rotate(String qualifier, int orientation)
    {
        // The qualifier switches the resources Robolectric serves, and the copied configuration
        // with the new orientation is what the activity's own handler reads.
        RuntimeEnvironment.setQualifiers(qualifier);
        Configuration configuration = new Configuration(main.getResources().getConfiguration());
        configuration.orientation = orientation;
        main.onConfigurationChanged(configuration);
    }

    private boolean fullScreen()
    {
        // Full screen needs both the action bar hidden and FLAG_FULLSCREEN set on the window;
        // either one alone counts as not full screen.
        return !main.getSupportActionBar().isShowing()
                && (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void aUrlPlaysInTheVideoViewAndAnEmbedInTheWebViewFullScreenInLandscape() throws Exception
    {
        openDownloads();
        VideoFragment video = openVideo("How our merino is spun");
        VideoView videoView = video.getView().findViewById(R.id.videoView);
        assertTrue(videoView.isShown());
        assertEquals("https://www.example.com/media/quillbrook-spinning.mp4", shadowOf(videoView).getVideoURIString());
        // Back returns to the downloads list, so the second title can be tapped there.
        main.onBackPressed();

        video = openVideo("Autumn collection 2027");
        host.screenshot("video_embed");
        WebView webView = video.getView().findViewById(R.id.webView);
        // The embed hides the VideoView, and the WebView's last loaded data must contain the HTML
        // value as stored.
        assertFalse(video.getView().findViewById(R.id.videoView).isShown());
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("<p>Autumn collection 2027</p>"));

        rotate("+land", Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(fullScreen());
        rotate("+port", Configuration.ORIENTATION_PORTRAIT);
        assertFalse(fullScreen());
    }

    @Test
    public void withoutNetworkAVideoSaysSo() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the video is opened.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openDownloads();
        openVideo("How our merino is spun");
        // One second of main-looper time lets the fragment show its info text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView info = main.findViewById(R.id.infoText);
        assertTrue(info.isShown());
        assertEquals(main.getString(R.string.no_network), info.getText().toString());
    }
}

/*
 * Drives the audio guide through the running app. The intro opens a list of two tracks; a track
 * not yet downloaded offers a download or streaming. Playback is then controlled from the guide's
 * player, the dashboard's mini player and the notification's controls, which the test inflates
 * from the posted notification. Setup registers each stream address and each download file with
 * Robolectric's media player so both kinds of source can be prepared, and idle advances the main
 * looper clock so preparation and skips take effect. A download counts as done when the file's
 * length matches the track file read from disk, and a missing network is simulated by clearing the
 * active network.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** the audio guide's intro, track list, download or streaming, and the player with the dashboard's and the notification's controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioGuideFragmentTest
{
    /**
     * Track titles as shown in the list and the player; through createAudioFile they also name the
     * tracks' local files.
     */
    private static final String WELCOME = "Welcome to Apparel Days";
    private static final String TOUR = "Hall 3.0 Tour";

    private AppHost host;
    private MainActivity main;
    private MesseFrankfurtApp app;
    private AudioGuideManager player;

    @Before
    public void start() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        main = host.startAtDashboard();
        app = main.getFairApp();
        player = app.getAudioManager();
        // Robolectric's media player plays each source as a minute of sound, prepared after 100 ms
        for (String track : new String[]{"welcome", "hall_tour"})
        {
            // The stream address of each track on the host's server.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(host.serverUrl + "files/audio/" + track + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        for (String title : new String[]{WELCOME, TOUR})
        {
            // The file each title downloads to, so a downloaded track also has a known source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.createAudioFile(title).getPath()), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
    }

    @After
    public void stop()
    {
        host.stop();
    }

    /**
     * Runs whatever the main looper has queued within millis of simulated time; idle(200) covers
     * the 100 ms preparation.
     */
    private void idle(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Opens the guide from its dashboard tile, checks the intro text, presses the start button and
     * returns the track list.
     */
    private RecyclerView openTrackList() throws Exception
    {
        MyDownloadsFragmentTest.tapTile(host, "audio_guide");
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof AudioGuideFragment, 3000));
        host.screenshot("audio_guide_intro");
        assertEquals(Arrays.asList("Listen to the fair: two short tracks guide you through the halls.", "Download the tracks to listen offline.",
                "Start the audio guide"), AppHost.texts(main.findViewById(R.id.audio_guide_preview)));
        main.findViewById(R.id.audio_guide_button).performClick();
        return MyDownloadsFragmentTest.list(host, R.id.audio_guide_list);
    }

    /** The title in the notification's controls. */
    private String notificationTitle()
    {
        View controls = notificationControls();
        return controls != null ? ((TextView) controls.findViewById(R.id.title)).getText().toString() : null;
    }

    /**
     * Inflates the custom layout of the first notification that has one into a fresh FrameLayout,
     * so its views can be read and clicked; returns null when no such notification is posted.
     */
    private View notificationControls()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
        {
            if (notification.contentView != null)
            {
                return notification.contentView.apply(app, new FrameLayout(app));
            }
        }
        return null;
    }

    @Test
    public void aStreamedTrackPlaysInStepWithTheDashboardAndTheNotification() throws Exception
    {
        RecyclerView list = openTrackList();
        // Two rows, each a title followed by a subtitle.
        assertEquals(Arrays.asList(WELCOME, "Introduction", TOUR, "Knitwear and the Denim Lab"), AppHost.texts(list));

        // Not downloaded: download or listen online
        MyDownloadsFragmentTest.tapRow(list, WELCOME);
        assertEquals(Arrays.asList(WELCOME, "Download", "Listen now"), AppHost.texts(host.topView()));
        // reserve is the dialog's second choice, and pressing it streams the track from the
        // server.
        host.dialog().findViewById(R.id.reserve).performClick();
        idle(200);
        host.screenshot("audio_guide_player");
        assertTrue(player.isPlaying());
        assertEquals(WELCOME, ((TextView) main.findViewById(R.id.audioTitle)).getText().toString());
        // The notification shows once the track's image has loaded
        assertTrue(host.runUntil(() -> WELCOME.equals(notificationTitle()), 5000));

        // The player's seek bar, skip and pause
        SeekBar seekBar = main.getVisibleFragment().getView().findViewById(R.id.timeBar);
        // setProgress alone does not seek; the listener's onStopTrackingTouch does, as when a
        // finger lifts. On this bar 50 is half of the 60 s track, which is 30000 ms, or 30 after
        // dividing by 1000.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(10);
        assertEquals(30, player.getPlayTime() / 1000);
        main.getVisibleFragment().getView().findViewById(R.id.skipForward).performClick();
        idle(200);
        // Skip forward moves on to the next track.
        assertEquals(TOUR, player.getPlayingTrack().getTitle());
        main.getVisibleFragment().getView().findViewById(R.id.playPause).performClick();
        // The same button toggles, so its next click resumes.
        assertTrue(player.isPlayPaused());

        // The dashboard's mini player shows the track while it plays
        main.getVisibleFragment().getView().findViewById(R.id.playPause).performClick();
        main.onBackPressed();
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof DashboardFragment, 3000));
        View dashboard = main.getVisibleFragment().getView();
        // isShown also requires every parent of the mini player to be visible.
        assertTrue(dashboard.findViewById(R.id.audioInfo).isShown());
        assertEquals(TOUR, ((TextView) dashboard.findViewById(R.id.audioTitle)).getText().toString());
        host.screenshot("audio_guide_dashboard");
        dashboard.findViewById(R.id.playPause).performClick();
        assertTrue(player.isPlayPaused());

        // The notification's play button resumes; back restarts the track, and a second back at once goes to
        // the one before
        notificationControls().findViewById(R.id.playPause).performClick();
        idle(100);
        assertTrue(player.isPlaying());
        notificationControls().findViewById(R.id.skipBack).performClick();
        idle(200);
        // The first back restarts TOUR, so the title stays the same.
        assertEquals(TOUR, player.getPlayingTrack().getTitle());
        notificationControls().findViewById(R.id.skipBack).performClick();
        idle(200);
        assertEquals(WELCOME, player.getPlayingTrack().getTitle());
        // The dashboard's mini player follows the track change made from the notification.
        assertEquals(WELCOME, ((TextView) dashboard.findViewById(R.id.audioTitle)).getText().toString());
        notificationControls().findViewById(R.id.skipForward).performClick();
        idle(200);
        // The notification is rebuilt for the next track some time after the skip, hence the wait.
        assertTrue(host.runUntil(() -> TOUR.equals(notificationTitle()), 5000));
    }

    /** The row's download icon, or null when the row has none. */
    private View downloadIcon(RecyclerView list, String title)
    {
        // Only laid-out rows are searched, so a title that is off screen ends in an AssertionError
        // rather than null.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (AppHost.texts(row).contains(title))
            {
                View icon = row.findViewById(R.id.icon_right);
                return icon.isShown() ? icon : null;
            }
        }
        throw new AssertionError("No row " + title);
    }

    @Test
    public void theRowIconAndTheFooterDownloadAndADownloadedTrackPlaysFromItsFile() throws Exception
    {
        // The bytes of the welcome track; a download counts as complete when its file reaches this
        // length.
        byte[] welcome = Files.readAllBytes(Paths.get("stubs/server/data/files/audio/welcome.wav"));
        File welcomeFile = app.createAudioFile(WELCOME);
        File tourFile = app.createAudioFile(TOUR);
        RecyclerView list = openTrackList();
        host.runUntil(() -> false, 200);
        host.screenshot("audio_guide_list");

        downloadIcon(list, WELCOME).performClick();
        // Done once the file is full and the row's icon is gone.
        assertTrue(host.runUntil(() -> welcomeFile.length() == welcome.length && downloadIcon(list, WELCOME) == null, 5000));
        // The row icon downloads only its own track.
        assertFalse(tourFile.exists());

        // The footer's "download all", drawn at the bottom of the intro
        float y = main.findViewById(R.id.audio_guide_preview).getBottom() - 10;
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a tap, sent to the list that draws the
        // footer.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, y, 0));
        assertTrue(host.runUntil(() -> tourFile.length() == welcome.length && downloadIcon(list, TOUR) == null, 5000));

        // A downloaded track plays at once, from its file
        MyDownloadsFragmentTest.tapRow(list, TOUR);
        idle(200);
        // A downloaded track opens no choice dialog.
        assertNull(host.dialog());
        assertTrue(player.isPlaying());
        assertEquals(TOUR, player.getPlayingTrack().getTitle());
    }

    @Test
    public void listeningOnlineWithoutNetworkSaysSo() throws Exception
    {
        RecyclerView list = openTrackList();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device has no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MyDownloadsFragmentTest.tapRow(list, WELCOME);
        host.dialog().findViewById(R.id.reserve).performClick();
        idle(200);
        // Nothing plays; the info text reports the missing network instead.
        assertFalse(player.isPlaying());
        TextView info = main.findViewById(R.id.infoText);
        assertTrue(info.isShown());
        assertEquals(main.getString(R.string.no_network), info.getText().toString());
    }
}

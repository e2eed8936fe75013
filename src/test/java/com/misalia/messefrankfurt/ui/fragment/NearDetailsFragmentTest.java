/*
 * Drives the app under Robolectric to check the details screen of a beacon message. Each test
 * builds a host whose fair runs today, walks from the dashboard to the Near list, feeds a
 * simulated beacon and taps its card, then follows each section of the details to its target
 * screen and back. The helpers share the one host field, read the top of the fragment back stack
 * and wait by bounded polling, so a step that never happens ends in a failed assertion rather than
 * a hang. The third test reaches the same screen from launcher extras and from a posted
 * notification's content intent.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.NearTabsFragmentTest.beacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** a beacon message's details and where they lead; reached from the list, the launcher and a notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearDetailsFragmentTest
{
    /**
     * Created by each test through NearTabsFragmentTest.fairToday and stopped after it, so every
     * test starts with its own server and activity.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** The screen on top of the activity's back stack. */
    private Fragment top()
    {
        List<Fragment> fragments = ((MainActivity) host.activity).getSupportFragmentManager().getFragments();
        // The last entry of the manager's list counts as the top; an empty list throws here rather
        // than returning null.
        return fragments.get(fragments.size() - 1);
    }

    private List<String> shown()
    {
        // Every text of the host's top view, used both in the assertions and, through toString, as
        // their failure message.
        return AppHost.texts(host.topView());
    }

    /** From the dashboard to the Near list, where the beacon comes, and a tap on its card. */
    private void openMessage(int minor, String title) throws Exception
    {
        // The Near list is opened only when it is not already on screen, so a second message can
        // be opened straight from the list a test has returned to, as the second test does.
        if (host.activity.findViewById(R.id.beaconList) == null)
        {
            NearTabsFragmentTest.openNear(host);
        }
        beacon(minor);
        RecyclerView cards = host.activity.findViewById(R.id.beaconList);
        // Waits up to three seconds for the scan result to become a card; the result is not
        // checked here because the final assertion fails anyway if no card was tapped.
        host.runUntil(() -> AppHost.texts(cards).contains(title), 3000);
        // Only the cards laid out as children are searched, and each one whose texts include the
        // title is clicked.
        for (int i = 0; i < cards.getChildCount(); i++)
        {
            if (AppHost.texts(cards.getChildAt(i)).contains(title))
            {
                cards.getChildAt(i).performClick();
            }
        }
        assertTrue(host.runUntil(() -> top() instanceof NearDetailsFragment, 3000));
    }

    private void backTo(Class<?> screen) throws Exception
    {
        // An open dialog is dismissed first, so the back presses reach the fragment stack instead
        // of just closing the dialog.
        if (host.dialog() != null)
        {
            host.dialog().dismiss();
        }
        // At most three back presses, each followed by up to one second of waiting; the loop stops
        // as soon as the wanted screen is on top and returns silently if it never is, leaving the
        // caller's next assertion to fail.
        for (int i = 0; i < 3 && !screen.isInstance(top()); i++)
        {
            host.activity.onBackPressed();
            host.runUntil(() -> screen.isInstance(top()), 1000);
        }
    }

    private void tap(int id) throws Exception
    {
        host.activity.findViewById(id).performClick();
        // Waits until the details are no longer on top, meaning the tapped section has navigated
        // away; the caller then checks which screen it reached.
        host.runUntil(() -> !(top() instanceof NearDetailsFragment), 3000);
    }

    @Test
    public void aMessageShowsItsPartsAndLeadsToEach() throws Exception
    {
        host = NearTabsFragmentTest.fairToday();
        host.startAtDashboard();
        // The dialog shown on reaching the dashboard is closed before navigating.
        host.dialog().dismiss();
        openMessage(3, "Denim Lab");
        host.screenshot("near_details");
        assertTrue(shown().toString(), shown().containsAll(List.of("Denim Lab", "Pin",
                "Listen to the audio guide while you walk through the Denim Lab.",
                "Denim Lab: the special show on denim finishing", "Hall 3.0, Booth D1", "Audio guide",
                "Opening Show: Colours of 2028", "Denim finishing")));
        // This message has no trends section, so its label must be absent.
        assertFalse(shown().contains("Trends"));

        // pin, and unpin
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        // The pin toggle: the first click records the message as pinned under its id and the type
        // "Beacon" and selects the pin icon, the second click removes it again.
        host.activity.findViewById(R.id.pinnedLayout).performClick();
        assertTrue(app.getFavoriteManager().isPinned("bc-denim-lab", "Beacon"));
        assertTrue(host.activity.findViewById(R.id.imagePinned).isSelected());
        host.activity.findViewById(R.id.pinnedLayout).performClick();
        assertFalse(app.getFavoriteManager().isPinned("bc-denim-lab", "Beacon"));

        // The special show section opens the hall plan on the hall of the message's location, with
        // the booth label shown on the plan.
        tap(R.id.specialShowLayout);
        assertEquals("3.0", ((HallPlanFragment) top()).getHallId());
        assertTrue(shown().toString(), shown().contains("Hall 3.0 D1"));
        backTo(NearDetailsFragment.class);

        tap(R.id.audioGuideLayout);
        assertTrue(top() instanceof AudioGuideFragment);
        backTo(NearDetailsFragment.class);

        ((RecyclerView) host.activity.findViewById(R.id.eventList)).getChildAt(0).performClick();
        // Waits for the event details opened by the tap on the first event row.
        host.runUntil(() -> top() instanceof EventDetailsFragment, 3000);
        assertTrue(shown().contains("Opening Show: Colours of 2028"));
        backTo(NearDetailsFragment.class);

        ((RecyclerView) host.activity.findViewById(R.id.videoList)).getChildAt(0).performClick();
        // A video row does not navigate; it opens a dialog offering to watch the video.
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        assertTrue(shown().contains("Watch video"));
    }

    @Test
    public void trendsTheWebLinkDownloadsAndTheExhibitor() throws Exception
    {
        host = NearTabsFragmentTest.fairToday();
        // a browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A browser activity with a VIEW filter for https in the default category is registered,
        // so the web link's implicit intent resolves and is recorded as a started activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        host.startAtDashboard();
        host.dialog().dismiss();
        // Minor 2's message carries a trends section, a web link and a download.
        openMessage(2, "Trend Area");
        assertTrue(shown().toString(), shown().containsAll(List.of("Trend Area", "Colours and surfaces of the coming season.",
                "Trends", "Trend guide online", "Trend guide")));

        tap(R.id.trendsLayout);
        assertTrue(top() instanceof TrendsFragment);
        backTo(NearDetailsFragment.class);

        host.activity.findViewById(R.id.internetLayout).performClick();
        // Robolectric records started activities instead of running them; the next one is the web
        // link's intent.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.example.com/appareldays/trends"), web.getData());

        ((RecyclerView) host.activity.findViewById(R.id.downloadList)).getChildAt(0).performClick();
        // A download row asks in a dialog before loading.
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        assertTrue(shown().contains("Load now"));
        // backTo dismisses that dialog and the back presses stop at the Near list, where minor 1's
        // message is then opened without reopening the module.
        backTo(NearTabsFragment.class);

        openMessage(1, "Welcome to Quillbrook");
        assertTrue(shown().containsAll(List.of("Quillbrook Knitwear", "Hall 3.0, Booth B10")));
        // The exhibitor section passes the exhibitor's id as the "id" argument of its details
        // screen.
        tap(R.id.exhibitorLayout);
        assertTrue(top() instanceof ExhibitorDetailsFragment);
        assertEquals("ex-quillbrook", top().getArguments().getString("id"));
    }

    @Test
    public void theLauncherAndTheMessagesNotificationOpenIt() throws Exception
    {
        host = NearTabsFragmentTest.fairToday();
        AppHost.returningUser();
        // The launcher's extras name the screen and the message id; this id belongs to the trends
        // message.
        host.launch("NearDetailsFragment", "bc-trends");
        assertTrue(host.runToMain(0));
        assertTrue(host.runUntil(() -> top() instanceof NearDetailsFragment, 3000));
        assertTrue(shown().toString(), shown().contains("Trend Area"));

        // a beacon met while the details show comes as a notification, which opens its message
        beacon(1);
        // Reads what the notification manager's shadow holds: exactly one notification, titled
        // with the heard message.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Welcome to Quillbrook", shadowOf(posted.get(0)).getContentTitle());
        // Starting the notification's saved content intent reopens the activity on that message's
        // details.
        host.start(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertTrue(host.runToMain(0));
        assertTrue(host.runUntil(() -> top() instanceof NearDetailsFragment, 3000));
        assertTrue(shown().toString(), shown().contains("Welcome to Quillbrook"));
        host.screenshot("near_details_notified");
        host.activity.onBackPressed();
        // Back from these details lands on the Near list, so the notification path puts the list
        // beneath the details.
        assertTrue(host.runUntil(() -> host.activity.findViewById(R.id.beaconList) != null, 3000));
        host.dialog().dismiss();

        // without an id the launcher's extras lead to the dashboard
        host.launch("NearDetailsFragment", "");
        assertTrue(host.runToMain(0));
        assertTrue(host.runUntil(() -> top() instanceof DashboardFragment, 3000));
    }
}

/*
 * Robolectric tests of an event's details and its speakers, reached from the dashboard through the
 * Events tile with helpers from EventListFragmentTest. openFirstEvent builds the host, waits for
 * four rows in the event list and taps the first; both tests start from it. The first test checks
 * the texts shown, the calendar intent's times in a far western time zone, the visited toggle and
 * the hall link. The second checks a speaker's page, its link with and without a browser, and a
 * moderator who has neither link nor CV.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.openTile;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.tap;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/** the details of an event, its calendar entry, hall plan and item actions, and its speakers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventDetailsFragmentTest
{
    private AppHost host;
    /**
     * Holds the default time zone from when the test object was built. stop() restores it because
     * a test changes it for the whole JVM.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void stop()
    {
        host.stop();
        TimeZone.setDefault(mZone);
    }

    /** From the dashboard to the details of the first event in time, the opening show of the first day. */
    private EventDetailsFragment openFirstEvent() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        host.startAtDashboard();
        openTile(host, "Events", EventListFragment.class);
        RecyclerView list = host.activity.findViewById(R.id.eventList);
        // Waits up to 10000 ms for exactly four events before tapping the first row.
        assertTrue(host.runUntil(() -> list.getChildCount() == 4, 10000));
        list.getChildAt(0).performClick();
        return waitFor(host, EventDetailsFragment.class);
    }

    @Test
    public void theDetailsShowTheEventAndSendItToTheCalendar() throws Exception
    {
        // a device far west of the fair still shows the fair's day
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
        // The default zone is now Pago Pago, UTC-11. The show at 10:00 Frankfurt winter time
        // (UTC+1) is 09:00Z, which is 22:00 on 15 March there, so a date taken from the device
        // zone would read Mon instead of Tue.
        EventDetailsFragment details = openFirstEvent();
        host.screenshot("event_details");
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, details.getView(), "Opening Show: Colours of 2028");
        List<String> texts = AppHost.texts(host.topView());
        // The languages arrive as two texts, "English + " and "German", so each is checked on its
        // own.
        for (String text : new String[]{"Opening Show: Colours of 2028", "Tue, 3/16/27\n10:00 - 11:00", "English + ", "German",
                "Hall 3.0, Forum Stage", "The colour card of the coming season, live on stage.", "Amara Lindqvist", "Dr. Felix Roughton"})
        {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        assertTrue(texts.contains("Models show the colours of 2028; the colour card is presented afterwards.\n\n"));

        Application app = RuntimeEnvironment.getApplication();
        host.activity.findViewById(R.id.timeLayout).performClick();
        // Tapping the time row sends ACTION_EDIT to the calendar's events URI, with begin and end
        // as epoch milliseconds.
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // 10:00 to 11:00 at the fair, in Frankfurt's winter time
        assertEquals(Instant.parse("2027-03-16T09:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2027-03-16T10:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Opening Show: Colours of 2028", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall 3.0, Forum Stage", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // Only the end of the description is fixed: after a --- separator it carries the event's
        // filter reference.
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).endsWith("\n\n---\n\nfilter-reference: ev-opening-1"));

        // Marking the event visited also pins it in the favourites.
        host.activity.findViewById(R.id.visitedLayout).performClick();
        assertTrue(host.activity.findViewById(R.id.visitedImage).isActivated());
        MesseFrankfurtApp fairApp = (MesseFrankfurtApp) app;
        assertTrue(fairApp.getFavoriteManager().isVisited(details.getEvent()));
        assertTrue(fairApp.getFavoriteManager().isPinned(details.getEvent()));

        // Tapping the location opens the hall plan at the hall id taken from it, 3.0.
        tap(host.topView(), "Hall 3.0, Forum Stage");
        HallPlanFragment hallPlan = waitFor(host, HallPlanFragment.class);
        assertEquals("3.0", hallPlan.getHallId());
    }

    @Test
    public void aSpeakerShowsCompanyLinkAndCv() throws Exception
    {
        openFirstEvent();
        tap(host.activity.findViewById(R.id.contactList), "Amara Lindqvist");
        EventContactDetailFragment speaker = waitFor(host, EventContactDetailFragment.class);
        host.screenshot("event_speaker");
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, speaker.getView(), "Amara Lindqvist");
        List<String> texts = AppHost.texts(host.topView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Amara Lindqvist", "Colour Studio North", "Creative Director",
                "https://www.example.com/colour-studio-north", "Designs the colour cards of the fair since 2019.")));

        // Without a browser on the device the link opens nothing
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://www.example.com/colour-studio-north";
        // No app resolves the link yet, so the tap starts no activity.
        tap(host.topView(), url);
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for exactly this VIEW intent, after which the same tap starts the
        // link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        tap(host.topView(), url);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url, link.getDataString());

        // The moderator has neither a link nor a CV, so neither shows
        host.activity.onBackPressed();
        // Back on the event details, the moderator is opened from the same contact list.
        waitFor(host, EventDetailsFragment.class);
        tap(host.activity.findViewById(R.id.contactList), "Dr. Felix Roughton");
        speaker = waitFor(host, EventContactDetailFragment.class);
        host.screenshot("event_speaker_without_image");
        // The bar shows the name without the title prefix that the list row has.
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, speaker.getView(), "Felix Roughton");
        texts = AppHost.texts(host.topView());
        // Compared as sets, so order does not matter, but no other text may appear: only name,
        // company and role.
        assertEquals(new HashSet<>(Arrays.asList("Felix Roughton", "Textile Weekly Sample", "Editor")), new HashSet<>(texts));
        // The CV block is hidden, not just empty.
        assertFalse(host.activity.findViewById(R.id.vitaLayout).isShown());
    }
}

/*
 * Drives one workshop through the congress screen with a host that starts the app against a stub
 * fair server, then checks the workshop's details screen. The single test works as one chain. It
 * goes from list row to details, then from the favourite row into the favourite manager, and from
 * the time row into a calendar edit intent. From there it opens the sub-session row as a second
 * details screen and the speaker row as contact details. Each step relies on the screen the
 * previous click left visible, and the After method stops the host once the chain ends.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.row;
import static com.misalia.messefrankfurt.ui.fragment.EventListFragmentTest.waitFor;
import static com.misalia.messefrankfurt.ui.fragment.SessionListFragmentTest.openSessions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

/** the details of a session with its favourite star, calendar entry, sub-sessions and speakers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionDetailsFragmentTest
{
    /**
     * Assigned at the start of the test and stopped after it, so every test runs against its own
     * host.
     */
    private AppHost host;

    @After
    public void stop()
    {
        // Stops what the host started, so the next test begins from a fresh app and server.
        host.stop();
    }

    @Test
    public void theDetailsShowTheSessionItsPartsAndSpeakers() throws Exception
    {
        host = new AppHost();
        // openSessions returns only once the list holds exactly 3 rows, so the row lookup below
        // does not run against a half-loaded list.
        RecyclerView list = openSessions(host, 3);
        row(list, "Workshop: Natural Dyes").performClick();
        // waitFor returns the fragment once it is visible; it is kept so later steps can compare
        // the visible fragment against it.
        SessionDetailsFragment details = waitFor(host, SessionDetailsFragment.class);
        host.screenshot("session_details");
        List<String> texts = AppHost.texts(host.topView());
        // containsAll checks membership, not order, and the message prints every text found when
        // it fails; the date entry holds the day and the time range split by a newline.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Workshop: Natural Dyes", "Tue, 3/16/27\n13:00 - 15:00",
                "Congress Room Birch", "Workshop", "Tomas Brenner", "Plant dyes from field to fabric.", "Hands-on: Indigo Vat",
                "Author, Dyehouse Brenner, Germany", "Aiko Mori", "Co-author, Indigo Works Sample, Japan")));

        // Tapping the whole favourite row must pin the session, and the star's activated state and
        // the favourite manager must then agree.
        host.activity.findViewById(R.id.favoriteLayout).performClick();
        assertTrue(host.activity.findViewById(R.id.favoriteStar).isActivated());
        assertTrue(((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getFavoriteManager().isPinned(details.getSession()));

        host.activity.findViewById(R.id.timeLayout).performClick();
        // No calendar app runs; the shadow records the intent the time row started, and reading it
        // here consumes it.
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        // 13:00 to 15:00 at the fair, in Frankfurt's winter time
        assertEquals(Instant.parse("2027-03-16T12:00:00Z").toEpochMilli(), calendar.getLongExtra("beginTime", 0));
        // 15:00 at UTC+1 becomes 14:00 UTC, so the stored slot keeps its two hours between begin
        // and end.
        assertEquals(Instant.parse("2027-03-16T14:00:00Z").toEpochMilli(), calendar.getLongExtra("endTime", 0));
        assertEquals("Workshop: Natural Dyes", calendar.getStringExtra("title"));
        assertEquals("Plant dyes from field to fabric.", calendar.getStringExtra("description"));
        assertEquals("Congress Room Birch", calendar.getStringExtra("eventLocation"));

        // The sub-session has no chairman and no parts of its own, so neither row shows
        row(host.activity.findViewById(R.id.sessionList), "Hands-on: Indigo Vat").performClick();
        // Waits until a new fragment instance is visible; without it, waitFor could return the
        // parent's details screen at once.
        assertTrue(host.runUntil(() -> ((MainActivity) host.activity).getVisibleFragment() != details, 5000));
        // The sub-session's own id shows the new details screen was opened for the row that was
        // tapped.
        assertEquals("s-indigo", waitFor(host, SessionDetailsFragment.class).getSession().getId());
        texts = AppHost.texts(host.topView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hands-on: Indigo Vat", "Tue, 3/16/27\n14:00 - 15:00",
                "Dye a cotton scarf in an indigo vat.", "Aiko Mori", "Author, Indigo Works Sample, Japan")));
        // isShown is false when the view or any of its ancestors is not visible, so hidden parent
        // layouts also count.
        assertFalse(host.activity.findViewById(R.id.chairmanLayout).isShown());
        assertFalse(host.activity.findViewById(R.id.subSessionsLayout).isShown());

        row(host.activity.findViewById(R.id.contactList), "Aiko Mori").performClick();
        SessionContactDetailsFragment speaker = waitFor(host, SessionContactDetailsFragment.class);
        // The speaker row opens a contact details screen for the contact with the matching id.
        assertEquals("sc-mori", speaker.getSessionContact().getId());
    }
}

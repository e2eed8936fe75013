/*
 * Checks that each of the five tracking calls adds one event to the shared Analytics event list
 * while tracking is on. It then checks that none of them adds any once the tracking_disabled
 * setting is stored and handed to the manager, also after resetManagers builds new managers.
 * Finally it checks that switching tracking back on with a logged-in account puts the account id
 * into the event. Counts are taken relative to the list's size at the start, so events recorded
 * before the test do not matter.
 */
package com.misalia.messefrankfurt.manager;

import static org.junit.Assert.assertEquals;

import com.analytics.Analytics;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The tracking opt-out: nothing reaches the analytics stand-in while tracking_disabled is set. */
@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest
{
    private final MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
    private final Analytics analytics = Analytics.getInstance();

    private void trackAll()
    {
        TrackingManager tracking = app.getTrackingManager();
        tracking.trackPage("exhibitors", "ex-lumivane");
        tracking.trackAction("contact_mf", "ECOM_5", "registration", false);
        tracking.trackProduct("view", "ex-lumivane", "TopCompany", null, null, null);
        tracking.trackContacting("email");
        tracking.trackExternalLink("homepage");
    }

    @Test
    public void nothingIsSentWhileTrackingIsDisabled() throws Exception
    {
        SettingsManager settings = app.getSettingsManager();
        // The baseline lets every assert count only the events this test causes.
        int before = analytics.getEvents().size();
        trackAll();
        // Five calls give five events, so tracking is on when the test begins.
        assertEquals(before + 5, analytics.getEvents().size());

        // as the privacy settings switch it off, and after a restart
        settings.storeBooleanValue("tracking_disabled", true);
        // The stored flag reaches the running manager through onSettingsChanged; the reset below
        // then checks that a newly built manager also picks it up from the settings.
        app.getTrackingManager().onSettingsChanged(settings);
        trackAll();
        app.resetManagers();
        trackAll();
        // Still only the first five events: none of the ten calls before and after the reset was
        // recorded.
        assertEquals(before + 5, analytics.getEvents().size());

        settings.storeBooleanValue("tracking_disabled", false);
        settings.storeBooleanValue("myacount_loggedin", true);
        settings.storeStringValue("myacount_account_id", "acc-1");
        app.getTrackingManager().onSettingsChanged(settings);
        app.getTrackingManager().trackPage("watchlist");
        List<Map<String, String>> events = analytics.getEvents();
        // Exactly one new event, from the single-argument trackPage call.
        assertEquals(before + 6, events.size());
        assertEquals("watchlist", events.get(before + 5).get("page"));
        // With myacount_loggedin true, the account id goes into the event's "user" entry.
        assertEquals("acc-1", events.get(before + 5).get("user"));
    }
}

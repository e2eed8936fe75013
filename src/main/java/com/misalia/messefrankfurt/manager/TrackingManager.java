/*
 * Builds each analytics event as an ordered string map and hands it to Analytics unless tracking
 * is turned off. Every public track method fills a map from createEvent, which starts it with the
 * event type and the current fair's id, and passes it to send. send reads the settings again
 * before checking mDisabled, so the switch and the logged-in account apply from the next event on.
 */
package com.misalia.messefrankfurt.manager;

import android.text.TextUtils;

import com.analytics.Analytics;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns page views and actions into analytics events. Nothing is sent while the setting
 * "tracking_disabled" is set; a logged-in account is sent along as the user.
 */
public class TrackingManager {

    private final MesseFrankfurtApp mApp;
    private final Analytics mAnalytics;
    /**
     * Cached from the settings; refreshed by onSettingsChanged, which send calls before each
     * event.
     */
    private boolean mDisabled;

    public TrackingManager(MesseFrankfurtApp app) {
        mApp = app;
        mAnalytics = Analytics.getInstance();
        // Read at once so the user id is set before the first event goes out.
        onSettingsChanged(app.getSettingsManager());
    }

    public void onSettingsChanged(SettingsManager settings) {
        mDisabled = settings.getBooleanValue("tracking_disabled");
        boolean loggedIn = settings.getBooleanValue("myacount_loggedin");
        // Logged out sets the user id to null, so events stop carrying the previous account.
        mAnalytics.setUserId(loggedIn ? settings.getStringValue("myacount_account_id") : null);
    }

    /**
     * The page is the title followed by the sub-sections, e.g. "documentdetail/Brochure".
     */
    public void trackPage(String title, String... data) {
        // A null title counts as empty: trackPage(null, "A") gives "/A", and
        // trackPage("documentdetail", null, "Brochure", "") gives "documentdetail/Brochure".
        StringBuilder page = new StringBuilder(title != null ? title : "");
        // data is null only when a caller passes an explicit null array.
        if (data != null) {
            for (String section : data) {
                if (!TextUtils.isEmpty(section)) {
                    page.append('/').append(section);
                }
            }
        }
        Map<String, String> event = createEvent("page");
        event.put("page", page.toString());
        send(event);
    }

    public void trackPage(AbstractBaseFragment fragment, String... data) {
        // The page is the fragment's class name; a null fragment sends nothing.
        if (fragment != null) {
            trackPage(fragment.getClass().getSimpleName(), data);
        }
    }

    public void trackAction(String action, String category, String name, boolean nonInteraction) {
        Map<String, String> event = createEvent("action");
        event.put("action", action);
        event.put("category", category);
        event.put("name", name);
        // Sent as "true" or "false", because the event holds only strings.
        event.put("nonInteraction", String.valueOf(nonInteraction));
        send(event);
    }

    /**
     * Sharing an item of the watch list, e.g. "exhibitor_share" for an exhibitor.
     */
    public void trackActionShare(String type, WatchListItem item, boolean nonInteraction) {
        // Any type other than exactly "Exhibitor" counts as an event: "Event" gives action
        // "event_share" and name "event_" plus the item's title; item must not be null.
        String prefix = "Exhibitor".equals(type) ? "exhibitor_" : "event_";
        trackAction(prefix + "share", "share", prefix + item.getDisplayTitle(), nonInteraction);
    }

    public void trackProduct(String action, String sku, String category, String name, String brand, String price) {
        Map<String, String> event = createEvent("product");
        event.put("action", action);
        event.put("sku", sku);
        event.put("category", category);
        event.put("name", name);
        event.put("brand", brand);
        event.put("price", price);
        send(event);
    }

    public void trackContacting(String mediaType) {
        Map<String, String> event = createEvent("contact");
        event.put("media", mediaType);
        send(event);
    }

    public void trackExternalLink(String title) {
        Map<String, String> event = createEvent("external_link");
        event.put("link", title);
        send(event);
    }

    private Map<String, String> createEvent(String type) {
        // LinkedHashMap keeps insertion order, so "type" and "fair" come first in every event.
        Map<String, String> event = new LinkedHashMap<>();
        event.put("type", type);
        FairConfiguration config = mApp.getFairConfiguration();
        // Without a loaded fair configuration the event has no "fair" key.
        if (config != null) {
            event.put("fair", config.getId());
        }
        return event;
    }

    /**
     * The settings are read again for each event: a log out changes the account without telling
     * this manager.
     */
    private void send(Map<String, String> event) {
        onSettingsChanged(mApp.getSettingsManager());
        if (!mDisabled) {
            mAnalytics.send(event);
        }
    }
}

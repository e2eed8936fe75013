/*
 * Collects VAST tracking URLs from parsed ad entities and later fires them as GET requests.
 * Impression and error URLs are kept in flat lists. Tracking events are grouped first by a
 * caller-supplied URL key and then by event type, and click trackers are grouped by URL key alone.
 * Firing only reads what was registered, so the register methods must run before the matching fire
 * methods. Progress events are stored under a composite key built by formProgressEvent, so a
 * caller firing one must build the same key, and error URLs pass through the macro controller with
 * the error code before loading.
 */
package com.ixridor.sdk.controllers;

import android.text.TextUtils;
import android.util.Log;

import com.ixridor.sdk.entities.vast.VASTImpression;
import com.ixridor.sdk.entities.vast.VASTTrackingEvents;
import com.ixridor.sdk.entities.vast.VASTVideoClicks;
import com.ixridor.sdk.network.network.NetworkRequest;
import com.ixridor.sdk.tasks.RawNetworkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller to handle all tracking.
 */
public class VASTTrackingController {

    private static final String TAG = VASTTrackingController.class.getSimpleName();
    private static final boolean DEBUG = true;

    public static final String TYPE_START = "start";
    public static final String TYPE_PAUSE = "pause";
    public static final String TYPE_PROGRESS = "progress";
    public static final String TYPE_RESUME = "resume";
    public static final String TYPE_REWIND = "rewind";
    public static final String TYPE_SKIP = "skip";
    public static final String TYPE_FIRST_QUARTILE = "firstQuartile";
    public static final String TYPE_MIDPOINT = "midpoint";
    public static final String TYPE_THIRD_QUARTILE = "thirdQuartile";
    public static final String TYPE_COMPLETE = "complete";
    public static final String TYPE_MUTE = "mute";
    public static final String TYPE_UNMUTE = "unmute";
    public static final String TYPE_CLOSELINEAR = "closeLinear";
    public static final String TYPE_CLOSE = "close";
    public static final String TYPE_CREATEVIEW = "creativeView";
    public static final String TYPE_FULLSCREEN = "fullscreen";
    public static final String TYPE_EXIT_FULLSCREEN = "exitFullscreen";

    // Macros are not replaced with asset, cache or content values
    final VASTMacroController.MacroReplacement macroReplacement = new VASTMacroController.MacroReplacement() {
        @Override
        public String cacheReplace() {
            return null;
        }

        @Override
        public String assetReplace() {
            return null;
        }

        @Override
        public String contentReplace() {
            return null;
        }
    };
    /**
     * Shared by every fireErrors call and built on the replacement object above.
     */
    private final VASTMacroController macroController = new VASTMacroController(macroReplacement);

    /**
     * Each list holds URLs in registration order. Duplicates are kept, so a URL registered twice
     * is loaded twice when fired.
     */
    List<String> impressions = new ArrayList<>();
    List<String> errors = new ArrayList<>();
    /**
     * The inner key is an event type such as "pause" or a progress key such as "progress_25_1",
     * and each inner list holds the tracking URLs for that type.
     */
    Map<String, HashMap<String, ArrayList<String>>> trackingEvents = new HashMap<>(); //<url, <type, List>>
    Map<String, ArrayList<String>> clickEvents = new HashMap<>(); //<url, List>

    public VASTTrackingController() {
    }

    /**
     * Appends the non-empty text of every impression. Null or empty input leaves the list
     * unchanged, and repeated calls add to earlier entries rather than replacing them.
     */
    public void registerImpressions(ArrayList<VASTImpression> impressions) {
        if (impressions == null)
            return;
        if (impressions.size() == 0)
            return;

        for (VASTImpression impression: impressions) {
            if (!TextUtils.isEmpty(impression.getText()))
                this.impressions.add(impression.getText());
        }
    }

    /**
     * Same rules as registerImpressions: blank entries are skipped and repeated calls accumulate.
     */
    public void registerErrors(List<String> errors) {
        if (errors == null)
            return;
        if (errors.size() == 0)
            return;

        for (String error: errors) {
            if (!TextUtils.isEmpty(error))
                this.errors.add(error);
        }
    }

    /**
     * Merges events into the map for url, reusing and extending an existing inner map or creating
     * a new one. A blank url, null events or an empty event list return before anything is stored,
     * so no empty entry is created.
     */
    public void registerTrackingEvents(VASTTrackingEvents trackingEvents, String url) {
        if (TextUtils.isEmpty(url))
            return;
        if (trackingEvents == null)
            return;
        if (trackingEvents.getEvents() == null)
            return;
        if (trackingEvents.getEvents().size() == 0)
            return;

        HashMap<String, ArrayList<String>> currentTE = this.trackingEvents.get(url);
        if (currentTE == null)
            currentTE = new HashMap<>();
        for (VASTTrackingEvents.VASTTracking trackEvent : trackingEvents.getEvents()) {
            // Progress events carry an offset, so they are filed under a key that includes it. All
            // other events go under their own event name.
            if (TYPE_PROGRESS.equals(trackEvent.getEvent())) {
                addTrackingProgressEvent(currentTE, trackEvent);
            } else {
                addTrackingEvent(currentTE, trackEvent);
            }
        }
        // Needed when currentTE was newly created; for an existing map it stores the same object
        // again.
        this.trackingEvents.put(url, currentTE);
    }

    /**
     * Tracking and custom click URLs are merged into one list under url, with tracking URLs first.
     */
    public void registerClickEvents(VASTVideoClicks clickEvents, String url) {
        if (TextUtils.isEmpty(url))
            return;
        if (clickEvents == null)
            return;
        addClickEvents(this.clickEvents, url, clickEvents.getClickTracking());
        addClickEvents(this.clickEvents, url, clickEvents.getCustomClick());
    }

    /**
     * Appends non-empty texts to the list for url, creating the list if it is absent. With null or
     * empty input, or a blank url, nothing is stored.
     */
    void addClickEvents(Map<String, ArrayList<String>> clickEvents, String url, ArrayList<? extends VASTVideoClicks.BaseClickEventTracking> arrayList) {
        if (arrayList == null)
            return;
        if (arrayList.size() == 0)
            return;
        if (clickEvents == null)
            return;
        if (TextUtils.isEmpty(url))
            return;

        ArrayList<String> currentList = clickEvents.get(url);
        if (currentList == null)
            currentList = new ArrayList<>();
        for (VASTVideoClicks.BaseClickEventTracking clicks : arrayList) {
            if (!TextUtils.isEmpty(clicks.getText()))
                currentList.add(clicks.getText());
        }
        clickEvents.put(url, currentList);
    }


    void addTrackingEvent(HashMap<String, ArrayList<String>> trackingEvents, VASTTrackingEvents.VASTTracking trackingEvent) {
        addUrl(trackingEvents, trackingEvent.getEvent(), trackingEvent.getText());
    }

    /**
     * A progress event without an offset is dropped. A TIME offset uses getOffsetAsTime and any
     * other type uses getOffsetAsPercent. If identifyOffsetType returns null, the percent value is
     * read but the key falls back to plain "progress".
     */
    void addTrackingProgressEvent(HashMap<String, ArrayList<String>> trackingEvents, VASTTrackingEvents.VASTTracking trackingEvent) {
        if (TextUtils.isEmpty(trackingEvent.getOffset()))
            return;
        String eventName = formProgressEvent(trackingEvent.identifyOffsetType(),
                trackingEvent.identifyOffsetType() == VASTTrackingEvents.VASTTracking.OffsetType.TIME ? trackingEvent.getOffsetAsTime() : trackingEvent.getOffsetAsPercent());
        addUrl(trackingEvents, eventName, trackingEvent.getText());
    }

    /**
     * Builds "progress_<value>_<type code>". For example, value 25 with a type whose getValue() is
     * 1 gives "progress_25_1", and a null type gives "progress". fireTrackingEvents must receive
     * this same string to reach these URLs.
     */
    static String formProgressEvent(VASTTrackingEvents.VASTTracking.OffsetType type, long value) {
        String result = TYPE_PROGRESS;
        if (type == null)
            return result;
        return String.format("%s_%d_%d", TYPE_PROGRESS, value, type.getValue());
    }

    /**
     * Appends url to the list under type, creating the list if needed. A blank type, a blank url
     * or a null map leaves the map unchanged.
     */
    void addUrl(HashMap<String, ArrayList<String>> trackingEvents, String type, String url) {
        if (TextUtils.isEmpty(type))
            return;
        if (trackingEvents == null)
            return;
        if (TextUtils.isEmpty(url))
            return;

        ArrayList<String> currentList = trackingEvents.get(type);
        if (currentList == null)
            currentList = new ArrayList<>();

        currentList.add(url);
        trackingEvents.put(type, currentList);
    }

    public void fireImpressions() {
        for (String impression : impressions) {
            loadUrl(impression);
        }
    }

    /**
     * Each stored error template is passed with errorCode to the macro controller and the result
     * is loaded. The stored templates themselves are not altered, so each call starts from the
     * same templates.
     */
    public void fireErrors(String errorCode) {
        for (String errorTemplate : errors) {
            String replacement = macroController.findMacroAndReplace(errorTemplate, errorCode);
            loadUrl(replacement);
        }
    }

    /**
     * Loads every URL stored under trackingUrl and eventType. An unknown key or event type fires
     * nothing, and for progress events eventType must be the key from formProgressEvent.
     */
    public void fireTrackingEvents(String trackingUrl, String eventType) {
        if (TextUtils.isEmpty(trackingUrl))
            return;
        HashMap<String, ArrayList<String>> currentProgressList = trackingEvents.get(trackingUrl);
        ArrayList<String> trackingList = null;
        if (currentProgressList != null) {
            trackingList = currentProgressList.get(eventType);
        }
        if (trackingList != null) {
            for (String trackingUrlItem : trackingList) {
                loadUrl(trackingUrlItem);
            }
        }
    }

    /**
     * Loads the merged click trackers registered under clickedUrl; an unregistered key fires
     * nothing.
     */
    public void fireClickEvents(String clickedUrl) {
        if (TextUtils.isEmpty(clickedUrl))
            return;
        ArrayList<String> listToFire = this.clickEvents.get(clickedUrl);
        if (listToFire != null) {
            for (String urlToFire : listToFire) {
                loadUrl(urlToFire);
            }
        }
    }

    /**
     * Blank URLs are skipped. Otherwise the URL is logged and a new RawNetworkTask GET is started
     * for it, and no result is read here.
     */
    void loadUrl(String targetUrl) {
        if (TextUtils.isEmpty(targetUrl))
            return;
        Log.d(TAG, targetUrl);
        new RawNetworkTask(NetworkRequest.Method.GET, targetUrl).execute();
    }

    /**
     * The getters return the internal collections themselves, so changes made through them affect
     * later firing.
     */
    public Map<String, HashMap<String, ArrayList<String>>> getTrackingEvents() {
        return trackingEvents;
    }

    public List<String> getImpressions() {
        return impressions;
    }


    public List<String> getErrors() {
        return errors;
    }

    public Map<String, ArrayList<String>> getClickEvents() {
        return clickEvents;
    }

}

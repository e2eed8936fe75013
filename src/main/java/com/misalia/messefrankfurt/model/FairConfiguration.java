package com.misalia.messefrankfurt.model;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One fair from the server's configuration list, read by Gson. Colours are "#RRGGBB" strings in
 * the style; the int getters parse them. Relative paths are joined to their base URL, absolute
 * ones ("http...") are returned as they are.
 */
public class FairConfiguration {

    private String id;
    private String apiFairId;
    private String title;
    private boolean deprecated;
    private String startDate;
    private String endDate;

    private Style style;

    private String downloadBaseUrl;
    private String logoBaseUrl;
    private String imageBaseUrl;
    private String eventImageBaseUrl;
    private String hallImageBaseUrl;

    private String openingTimes;
    private String privacy_url;
    private String myaccountRegisterUrl;
    private String myaccountPasswordLostUrl;

    private String defaultSortOrder;
    private List<String> hallSortOrder;
    private ArrayList<String> typeOrder;

    private List<DashboardItem> dashboard;
    private ArrayList<Service> services;
    private Fairground fairground;
    private LinkedHashMap<String, ParallelFair> parallelFairs;

    private transient boolean hasJobOffers;

    public String getId() {
        return id;
    }

    public String getApiFairId() {
        return apiFairId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title of a module is the title of its dashboard item, enabled or not; null if the fair
     * has no item with that key.
     */
    public String getTitle(String key) {
        if (dashboard != null) {
            for (DashboardItem item : dashboard) {
                if (TextUtils.equals(key, item.getKey())) {
                    return item.getTitle();
                }
            }
        }
        return null;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Days are "yyyy-MM-dd", from the fair's first to its last day; a fair without dates has no
     * fair day.
     */
    public boolean isFairDay(String day) {
        return startDate != null && endDate != null
                && day.compareTo(startDate) >= 0 && day.compareTo(endDate) <= 0;
    }

    public Style getStyle() {
        return style;
    }

    public int getPrimaryColor() {
        return parseColor(style != null ? style.primaryColor : null);
    }

    public int getPrimaryForeColor() {
        return parseColor(style != null ? style.primaryForeColor : null);
    }

    public int getHighlightColor() {
        return parseColor(style != null ? style.highlightColor : null);
    }

    /**
     * 0 when the style sets no dashboard foreground colour.
     */
    public int getDashboardForeColor() {
        return parseColor(style != null ? style.dashboardForeColor : null);
    }

    private static int parseColor(String color) {
        return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
    }

    public String buildDownloadUrl(String file) {
        return buildUrl(downloadBaseUrl, file);
    }

    public String buildLogoUrl(String logo) {
        return buildUrl(logoBaseUrl, logo);
    }

    public String buildImageUrl(String image) {
        return buildUrl(imageBaseUrl, image);
    }

    public String buildEventImageUrl(String image) {
        return buildUrl(eventImageBaseUrl, image);
    }

    /**
     * Event icons are the event images shown small.
     */
    public String buildEventIconUrl(String image) {
        return buildEventImageUrl(image);
    }

    private static String buildUrl(String baseUrl, String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http")) {
            return path;
        }
        return (baseUrl != null ? baseUrl : "") + path;
    }

    public String getHallImageBaseUrl() {
        return hallImageBaseUrl;
    }

    public String getOpeningTimes() {
        return openingTimes;
    }

    public String getPrivacy_url() {
        return privacy_url;
    }

    public String getMyaccountRegisterUrl() {
        return myaccountRegisterUrl;
    }

    public String getMyaccountPasswordLostUrl() {
        return myaccountPasswordLostUrl;
    }

    public String getDefaultSortOrder() {
        return defaultSortOrder;
    }

    /**
     * Hall ids in the order the fair lists its halls.
     */
    public List<String> getHallSortOrderArray() {
        return hallSortOrder;
    }

    /**
     * News types (e.g. "facebook", "twitter") in the order their filters are shown.
     */
    public ArrayList<String> getTypeOrder() {
        return typeOrder;
    }

    public ArrayList<Service> getServices() {
        return services;
    }

    public Fairground getFairground() {
        return fairground;
    }

    public boolean isActiveHall(String hallId) {
        return fairground != null && fairground.getActiveHallIds().contains(hallId);
    }

    public boolean hasActiveHall() {
        return fairground != null && !fairground.getActiveHallIds().isEmpty();
    }

    /**
     * The job offers tile is only shown while the last import found job offers.
     */
    public void setHasJobOffers(boolean hasJobOffers) {
        this.hasJobOffers = hasJobOffers;
    }

    private boolean isEnabled(DashboardItem item) {
        return item.isEnabled() && (hasJobOffers || !"job_offers".equals(item.getKey()));
    }

    public List<DashboardItem> getEnabledDashboardItems() {
        List<DashboardItem> items = new ArrayList<>();
        if (dashboard != null) {
            for (DashboardItem item : dashboard) {
                if (isEnabled(item)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public DashboardItem findEnabledDashboardItem(String key) {
        for (DashboardItem item : getEnabledDashboardItems()) {
            if (TextUtils.equals(key, item.getKey())) {
                return item;
            }
        }
        return null;
    }

    public boolean isDashboardItemEnabled(String key) {
        return findEnabledDashboardItem(key) != null;
    }

    /**
     * The enabled items that hold the fair's data, listed on the onboarding page.
     */
    public List<DashboardItem> getOnboardingDashboardItems() {
        List<DashboardItem> items = new ArrayList<>();
        for (DashboardItem item : getEnabledDashboardItems()) {
            switch (item.getKey()) {
                case "exhibitor":
                case "ground_plan":
                case "events":
                case "sessions":
                    items.add(item);
                    break;
            }
        }
        return items;
    }

    public boolean hasParallelFair() {
        return parallelFairs != null && !parallelFairs.isEmpty();
    }

    /**
     * The current fair under its api fair id, followed by the parallel fairs.
     */
    public Map<String, ParallelFair> getParallelFairsForFilter() {
        Map<String, ParallelFair> fairs = new LinkedHashMap<>();
        ParallelFair current = new ParallelFair();
        current.name = title;
        fairs.put(apiFairId, current);
        if (parallelFairs != null) {
            fairs.putAll(parallelFairs);
        }
        return fairs;
    }

    /**
     * Fair ids are compared ignoring case, as exhibitors carry them.
     */
    private ParallelFair getParallelFair(String fairId) {
        if (parallelFairs != null && fairId != null) {
            for (Map.Entry<String, ParallelFair> entry : parallelFairs.entrySet()) {
                if (fairId.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public boolean isParallelFair(String fairId) {
        return getParallelFair(fairId) != null;
    }

    public String getParallelFairDescription(String fairId) {
        ParallelFair fair = getParallelFair(fairId);
        return fair != null ? fair.description : null;
    }

    public String getParallelFairLinkTitle(String fairId) {
        ParallelFair fair = getParallelFair(fairId);
        return fair != null ? fair.linkTitle : null;
    }

    public String getParallelFairPackageName(String fairId) {
        ParallelFair fair = getParallelFair(fairId);
        return fair != null ? fair.packageName : null;
    }

    /**
     * The label of this fair in the splash screen's list.
     */
    @Override
    public String toString() {
        return title;
    }

    public static class Style {

        private String primaryColor;
        private String primaryForeColor;
        private String highlightColor;
        private String dashboardForeColor;
        private String dashboardUrl;
        private String dashboardLogoUrl;
        private String groundPlanUrl;

        public String getHighlightColor() {
            return highlightColor;
        }

        public String getDashboardUrl() {
            return dashboardUrl;
        }

        public String getDashboardLogoUrl() {
            return dashboardLogoUrl;
        }

        public String getGroundPlanUrl() {
            return groundPlanUrl;
        }
    }

    /**
     * A fair held at the same time whose exhibitors are in this fair's data; its own app is
     * opened by package name.
     */
    public static class ParallelFair {

        private String name;
        private String description;
        private String linkTitle;
        private String packageName;

        public String getName() {
            return name;
        }
    }

    public static class Service extends AbstractBaseModel {

        public static final String TAG = "Service";

        private String title;
        private String url;
        private String trackingKey;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getTrackingKey() {
            return trackingKey;
        }

        @Override
        public String getId() {
            return url;
        }

        @Override
        public String getDisplayTitle() {
            return title;
        }

        @Override
        public String getContentType() {
            return TAG;
        }
    }
}

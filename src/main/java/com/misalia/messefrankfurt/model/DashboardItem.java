package com.misalia.messefrankfurt.model;

/**
 * One tile of the dashboard, from the fair configuration. The key names the module it opens; a
 * link opens that URL instead. An item is enabled unless the configuration says otherwise.
 */
public class DashboardItem {

    private String key;
    private String title;
    private String icon;
    private String link;
    private String trackingKey;
    private String layarUrl;
    private String headerText;
    private String footerText;
    private String buttonText;
    private boolean enabled = true;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public String getTrackingKey() {
        return trackingKey;
    }

    public String getLayarUrl() {
        return layarUrl;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Bundles the fixed route value "connect" with a title, language, build type, account id and three
 * color ints. toJson turns the whole object into a string through the shared GsonUtils instance.
 * The constructor sets every field, and with no setters nothing changes afterwards.
 */
package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.GsonUtils;

public class ConnectRoute {
    /**
     * A final instance field with a literal value, identical in every object, so getRoute always
     * returns "connect".
     */
    private final String route = "connect";
    private String title;
    private String currentLang;
    private String buildType;
    private String accountId;
    /**
     * The snake_case field names differ from the camelCase getters, and the colors are stored
     * exactly as passed.
     */
    private int primary_color;
    private int primary_fore_color;
    private int highlight_color;

    public ConnectRoute(String title, String currentLang, String buildType, String accountId,
                        int primaryColor, int primaryForeColor, int highlightColor) {
        this.title = title;
        this.currentLang = currentLang;
        this.buildType = buildType;
        this.accountId = accountId;
        this.primary_color = primaryColor;
        this.primary_fore_color = primaryForeColor;
        this.highlight_color = highlightColor;
    }

    public String getRoute() {
        return this.route;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public int getPrimaryColor() {
        return this.primary_color;
    }

    public int getPrimaryForeColor() {
        return this.primary_fore_color;
    }

    public int getHighlightColor() {
        return this.highlight_color;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCurrentLang() {
        return this.currentLang;
    }

    public String getBuildType() {
        return this.buildType;
    }

    public String toJson() {
        return GsonUtils.getInstance().toJson(this);
    }

}

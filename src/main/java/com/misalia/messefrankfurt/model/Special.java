package com.misalia.messefrankfurt.model;

/**
 * A special show or area of the fair, one row of the special table. Exhibitors list the ids of
 * their specials.
 */
public class Special extends AbstractBaseModel {

    public static final String TAG = "Special";

    private String id;
    private String name;
    private String icon;
    private String link;
    private String fairId;

    public Special(String id, String name, String icon, String link, String fairId) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.link = link;
        this.fairId = fairId;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public String getFairId() {
        return fairId;
    }

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getDisplayIconUrl() {
        return icon;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}

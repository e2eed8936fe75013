/*
 * Holds one beacon: its uuid, major and minor identifiers, plus the content it points to (title,
 * hall, booth number, exhibitor, special show, videos, downloads, trend, event and link). The TAG,
 * TABLE_NAME, COLUMN_ and INDEX_NAME constants name the content type, table, columns and index
 * used for beacons. There are no setters, and the four-argument constructor fills only the
 * identifying fields.
 */
package com.misalia.messefrankfurt.model;

import java.util.Collections;
import java.util.List;

public class BeaconModel {

    public static final String TAG = "Beacon";
    public static final String TABLE_NAME = "beacon";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_MAJOR = "major";
    public static final String COLUMN_MINOR = "minor";
    public static final String COLUMN_JSON = "json";
    public static final String INDEX_NAME = "idx_beacon";

    private String id;
    private String uuid;
    private int major;
    private int minor;

    private String description;
    private String title;
    private String hall;
    private String number;
    private String exhibitorId;
    private String specialShowID;
    /**
     * Both lists start as the immutable Collections.emptyList(). getVideos and getDownloads
     * therefore return an empty list rather than null unless the field is replaced, and adding to
     * that default list throws UnsupportedOperationException.
     */
    private List<Video> video = Collections.emptyList();
    private List<Download> download = Collections.emptyList();
    private String trendId;
    private String eventId;
    private String linkTitle;
    private String linkUrl;
    /**
     * Kept as a String rather than a boolean; getAudioGuideEnabled returns it unparsed.
     */
    private String audioGuideEnabled;

    public BeaconModel() {

    }

    /**
     * Fills only the lookup fields; description, title and the other content fields stay null and
     * the lists stay empty.
     */
    public BeaconModel(String id, String uuid, int major, int minor) {
        this.id = id;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getId() {
        return this.id;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTitle() {
        return this.title;
    }

    public String getHall() {
        return this.hall;
    }

    public String getNumber() {
        return this.number;
    }

    public String getExhibitorId() {
        return this.exhibitorId;
    }
    
    public String getSpecialShowID() {
    		return this.specialShowID;
    }

    public List<Video> getVideos() {
        return this.video;
    }

    public List<Download> getDownloads() {
        return this.download;
    }

    public String getTrendId() {
        return this.trendId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public String getLinkTitle() {
        return this.linkTitle;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public String getAudioGuideEnabled() {
        return this.audioGuideEnabled;
    }
}

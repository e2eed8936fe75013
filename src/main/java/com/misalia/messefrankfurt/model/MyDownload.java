/*
 * Holds one row of the my_download table. The constants name the table, its index and its columns,
 * and the fields carry the matching values, with the JSON kept as a raw string.
 */
package com.misalia.messefrankfurt.model;

public class MyDownload {

    public static final String TABLE_NAME = "my_download";
    public static final String INDEX_NAME = "idx_my_download";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EXHIBITOR_ID = "exhibitor_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DOWNLOAD_TYPE = "download_type";
    public static final String COLUMN_JSON = "json";

    private String id;
    private String exhibitorId;
    private String type;
    private String downloadType; // this is the type of download
    private String json;

    /**
     * The fields are set only here and there are no setters, so an instance keeps the values it
     * was built with.
     */
    public MyDownload(String id, String exhibitorId, String type, String downloadType, String json) {
        this.id = id;
        this.exhibitorId = exhibitorId;
        this.type = type;
        this.downloadType = downloadType;
        this.json = json;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public String getJson() {
        return json;
    }

}

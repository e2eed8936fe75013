package com.misalia.messefrankfurt.model;

/**
 * The fair's exhibition record, stored as JSON in the exhibiton table. lastImport is the time of
 * the last data import in milliseconds.
 */
public class Exhibition {

    private String id;
    private String name;
    private String datePeriod;
    private String eventsExhibitionKey;
    private long lastImport;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDatePeriod() {
        return datePeriod;
    }

    public String getEventsExhibitionKey() {
        return eventsExhibitionKey;
    }

    public long getLastImport() {
        return lastImport;
    }

    public void setLastImport(long lastImport) {
        this.lastImport = lastImport;
    }
}

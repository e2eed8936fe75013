package com.misalia.messefrankfurt.model;

/**
 * A calendar entry made for a watch list item: the id of the entry in the device calendar, its
 * start and end in milliseconds, its time zone id and its location.
 */
public class Appointment {

    private long eventId;
    private long startTime;
    private long endTime;
    private String timeZone;
    private String location;

    public Appointment(long eventId, long startTime, long endTime, String timeZone, String location) {
        this.eventId = eventId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.location = location;
    }

    public long getEventId() {
        return eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLocation() {
        return location;
    }
}

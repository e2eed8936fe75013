package com.misalia.messefrankfurt.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Texts for calendar entries, whose times are instants in milliseconds with the entry's time zone.
 */
public class CalendarUtils
{
    /**
     * The weekday and short date, then the time span on a second line, e.g. "Mon, 3/14/16\n09:00 -
     * 10:30", in the given time zone or the device's one when it is null.
     */
    public static String getCompleteTime(long startTime, long endTime, String timeZone)
    {
        TimeZone zone = timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();

        SimpleDateFormat weekday = new SimpleDateFormat("EEE, ", Locale.getDefault());
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        weekday.setTimeZone(zone);
        day.setTimeZone(zone);
        time.setTimeZone(zone);

        Date start = new Date(startTime);
        return weekday.format(start) + day.format(start) + "\n"
                + time.format(start) + " - " + time.format(new Date(endTime));
    }
}

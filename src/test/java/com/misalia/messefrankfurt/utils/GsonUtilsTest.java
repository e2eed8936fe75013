/*
 * Checks GsonUtils' date parsing and formatting under a default zone and locale that differ from
 * the fair's, so any result that depended on device settings would change. The JVM-wide defaults
 * are captured when the test instance is built and restored after each test, because setDefault
 * would otherwise carry over into later tests. HTTP dates are read as GMT, with 0 for null or
 * unreadable text. Event times without an offset keep the fair's clock time.
 */
package com.misalia.messefrankfurt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The dates of the server's Date headers and of the fair's events, whatever the device's zone and language. */
@RunWith(RobolectricTestRunner.class)
public class GsonUtilsTest
{
    /**
     * JUnit builds a new instance for each test, so each test restores exactly what was in effect
     * before it.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restore()
    {
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
    }

    @Test
    public void httpDatesAreReadAsGreenwichTime()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.GERMANY);
        GsonUtils gson = GsonUtils.getInstance();
        assertEquals(784111777000L, gson.parseGMTDateTime("Sun, 06 Nov 1994 08:49:37 GMT"));
        // Missing or unreadable input gives 0 rather than an exception.
        assertEquals(0, gson.parseGMTDateTime(null));
        assertEquals(0, gson.parseGMTDateTime("yesterday"));
    }

    @Test
    public void eventDatesKeepTheFairsWallClockTime()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.US);
        GsonUtils gson = GsonUtils.getInstance();
        Date start = gson.parseDate("2027-03-16T23:30:00");
        assertEquals(1805239800000L, start.getTime());
        // A time without an offset equals the same clock time at +01:00, so event times are fixed
        // to that offset and not to the Tokyo default.
        assertEquals(start, gson.parseDate("2027-03-16T23:30:00+01:00"));
        assertEquals("23:30", gson.getEventTime(start));
        assertEquals("Tue, 3/16/27", gson.getEventDay(start));
        assertNull(gson.parseDate("16.03.2027"));
        assertNull(gson.parseDate(null));
        assertNull(gson.getEventTime(null));
    }
}

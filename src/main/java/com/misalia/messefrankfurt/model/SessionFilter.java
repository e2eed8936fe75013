/*
 * Holds the session list's filter state: morning/afternoon, selected days, session types,
 * locations and a free-text query. It uses this state to build a cached filtered list of top-level
 * sessions. Every filter setter sets mModified, and getFilteredSessions rebuilds its cached list
 * only when that flag is set or no list exists yet. The static sortBy methods order a list in
 * place and then write a section label into each session for list headers; sort picks one of them
 * from mSortOrder. Day-level helpers share two cached Calendar instances, so calls into getDay,
 * isSameDay and isSameDayAndFutureTime must not overlap across threads.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class SessionFilter {
    /**
     * The empty string means no time-of-day filter; matches tests it with TextUtils.isEmpty.
     */
    public static final String DAY_TIME_ALL = "";

    public static final String DAY_TIME_AM = "am";
    public static final String DAY_TIME_PM = "pm";
    public static final String SORT_BY_RELEVANCE = "relevance";
    public static final String SORT_BY_TIME = "time";
    public static final String SORT_BY_LOCATION = "location";

    private String mSortOrder = SORT_BY_TIME;
    private String mQuery;
    private String mDayTime = DAY_TIME_ALL;
    /**
     * Days are stored normalised to midnight by getDay, so set membership compares calendar days,
     * not exact instants.
     */
    private Set<Date> mDays = new HashSet<>();
    private Set<String> mSessionTypes = new HashSet<>();
    private Set<String> mLocations = new HashSet<>();

    /**
     * Used only as the chip label in getSelectedFilterItems; it has no effect on matching.
     */
    private String mDayTimeDisplay;
    private transient String[] mQueries;
    private transient List<Session> mFilteredList;
    private transient boolean mModified;
    //cached calendar instances
    private transient Calendar cal1;
    private transient Calendar cal2;


    public SessionFilter() {
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Sessions with a parent id are always left out, so only top-level sessions are listed. The
     * cache rule is the same as in the contact filter: the collection is ignored while the cache
     * is valid.
     */
    public List<Session> getFilteredSessions(Collection<Session> list) {
        if (mFilteredList == null || isModified()) {
            mFilteredList = new ArrayList<>();
            for (Session i : list) {
                if (i.getParentId() != null) //skip sessions that have a parent
                    continue;
                if (matches(i)) {
                    mFilteredList.add(i);
                }
            }
            setModified(false);
        }

        return mFilteredList;
    }

    private boolean matches(Session record) {
        // Any non-empty value other than "pm" selects the morning. For example, "am" keeps
        // sessions whose start isAfternoon reports false.
        if (!TextUtils.isEmpty(mDayTime)) {
            boolean filterPm = DAY_TIME_PM.equals(mDayTime);
            Date date = record.getParsedStartDate();
            if (filterPm != isAfternoon(date))
                return false;
        }

        // The session's start is reduced to its day before lookup, so a session at 14:30 matches a
        // checked day stored as that day's 00:00.
        if (mDays != null && !mDays.isEmpty()) {
            if (!isDayChecked(record.getParsedStartDate()))
                return false;
        }

        if (mSessionTypes != null && !mSessionTypes.isEmpty()) {
            if (!isSessionTypeChecked(record.getCategory()))
                return false;
        }

        if (mLocations != null && !mLocations.isEmpty()) {
            if (!isLocationChecked(record.getLocation()))
                return false;
        }

        // Every word of the query must match. An empty query array passes everything.
        String[] queries = getQueries();
        if (queries != null && queries.length > 0) {
            if (!record.matchesAll(queries)) {
                return false;
            }
        }

        return true;
    }

    public String[] getQueries() {
        if (mQueries == null) {
            if (!TextUtils.isEmpty(mQuery)) {
                mQueries = SortUtils.splitWords(mQuery);
            } else {
                mQueries = new String[]{};
            }
        }
        return mQueries;
    }

    /**
     * An unrecognised sort order leaves the list and its sections untouched.
     */
    public void sort(List<Session> values, boolean filterByDay) {
        if (SORT_BY_RELEVANCE.equals(mSortOrder)) {
            sortByRelevance(values);

        } else if (SORT_BY_TIME.equals(mSortOrder)) {
            sortByTime(values, filterByDay);

        } else if (SORT_BY_LOCATION.equals(mSortOrder)) {
            sortByLocation(values);
        }
    }

    public static void sortByRelevance(List<Session> values) {
        Collections.sort(values, new Comparator<Session>() {
            @Override
            public int compare(Session lhs, Session rhs) {
                return compareByRelevance(lhs, rhs);
            }
        });

        // Relevance order has no grouping, so every section is cleared to the empty string.
        for (Session i : values) {
            i.setSection("");
        }
    }

    /**
     * Nulls sort first. Ties on the sort key fall back to the title.
     */
    public static int compareByRelevance(Session lhs, Session rhs) {
        if (lhs == null)
            return -1;
        if (rhs == null)
            return 1;

        int result = SortUtils.compareText(lhs.getSortKey(), rhs.getSortKey());
        if (result == 0)
            result = SortUtils.compareText(lhs.getTitle(), rhs.getTitle());
        return result;
    }

    public static void sortByLocation(List<Session> values) {
        Collections.sort(values, new Comparator<Session>() {
            @Override
            public int compare(Session lhs, Session rhs) {
                return compareByLocation(lhs, rhs);
            }
        });

        // A null location becomes "", so the section header is never null.
        for (Session i : values) {
            String location = i.getLocation();
            if (location == null)
                location = "";
            i.setSection(location);
        }
    }

    public static int compareByLocation(Session lhs, Session rhs) {
        if (lhs == null)
            return -1;
        if (rhs == null)
            return 1;

        int result = SortUtils.compareText(lhs.getLocation(), rhs.getLocation());
        if (result == 0)
            result = compareByRelevance(lhs, rhs);
        return result;
    }

    public static void sortBySessionType(List<Session> values) {
        Collections.sort(values, new Comparator<Session>() {
            @Override
            public int compare(Session lhs, Session rhs) {
                return compareBySessionType(lhs, rhs);
            }
        });

        for (Session i : values) {
            String category = i.getCategory();
            if (category == null)
                category = "";
            i.setSection(category);
        }
    }

    /**
     * The tie-break chain is category, sort key, start day, start time, then title. Day and time
     * are compared as text, not as parsed dates.
     */
    public static int compareBySessionType(Session lhs, Session rhs) {
        if (lhs == null)
            return -1;
        if (rhs == null)
            return 1;

        int result = SortUtils.compareText(lhs.getCategory(), rhs.getCategory());
        if (result == 0)
            result = SortUtils.compareText(lhs.getSortKey(), rhs.getSortKey());
        if (result == 0)
            result = SortUtils.compareText(lhs.getStartDay(), rhs.getStartDay());
        if (result == 0)
            result = SortUtils.compareText(lhs.getStartTime(), rhs.getStartTime());
        if (result == 0)
            result = SortUtils.compareText(lhs.getTitle(), rhs.getTitle());

        return result;
    }

    public static void sortByTime(List<Session> values, boolean filterByDay) {
        Collections.sort(values, new Comparator<Session>() {
            @Override
            public int compare(Session lhs, Session rhs) {
                return compareByTime(lhs, rhs);
            }
        });

        for (Session i : values) {
            i.getCategory();
            // With filterByDay the headers group by start day; otherwise each distinct start time
            // gets its own header.
            i.setSection(filterByDay ? i.getStartDay() : i.getStartTime());
        }
    }

    public static int compareByTime(Session lhs, Session rhs) {
        if (lhs == null)
            return -1;
        if (rhs == null)
            return 1;

        // Ties on the parsed start instant fall back to relevance order, so parallel sessions keep
        // a stable sort-key or title order.
        int result = SortUtils.compareDate(lhs.getParsedStartDate(), rhs.getParsedStartDate());
        if (result == 0)
            result = compareByRelevance(lhs, rhs);
        return result;
    }

    /**
     * As with locations and days, only a real membership change sets the modified flag.
     */
    public void setSessionTypeChecked(String sessionType, boolean checked) {
        if (mSessionTypes.contains(sessionType)!= checked) {
            if (checked) {
                mSessionTypes.add(sessionType);
            } else {
                mSessionTypes.remove(sessionType);
            }
            mModified = true;
        }

    }

    public boolean isSessionTypeChecked(String sessionType) {
        return mSessionTypes.contains(sessionType);
    }

    public void setLocationChecked(String location, boolean checked) {
        if (mLocations.contains(location)!= checked) {
            if (checked) {
                mLocations.add(location);
            } else {
                mLocations.remove(location);
            }
            mModified = true;
        }

    }

    public boolean isLocationChecked(String location) {
        return mLocations.contains(location);
    }

    /**
     * A null date is ignored. Otherwise the date is reduced to its day, so checking two times on
     * the same day stores a single entry.
     */
    public void setDayChecked(Date date, boolean checked) {
        if (date == null)
            return;
        date = getDay(date);

        if (mDays.contains(date)!= checked) {
            if (checked) {
                mDays.add(date);
            } else {
                mDays.remove(date);
            }
            mModified = true;
        }

    }

    public boolean isDayChecked(Date date) {
        if (date == null)
            return false;

        date = getDay(date);
        return mDays.contains(date);
    }

    public void setQuery(String query) {
        if (!TextUtils.equals(query, mQuery)) {
            mQuery = query;
            mQueries = null;

            setModified(true);
        }
    }

    public String getQuery() {
        return mQuery;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean modified) {
        mModified = modified;
    }

    public boolean isAfternoon(Date date) {
        // start dates hold the fair's wall-clock time in UTC, as the time shown beside them
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        // AM_PM is PM for hours 12 to 23 of the UTC calendar. A start at 12:00 therefore counts as
        // afternoon, and one at 11:59 does not.
        return calendar.get(Calendar.AM_PM) == Calendar.PM;
    }

    /**
     * Reuses the cached calendars in the device's default time zone. The result keeps only year,
     * month and day, so two instants on the same local day map to the same Date.
     */
    public Date getDay(Date date) {
        if (date == null)
            return null;

        if (cal1 == null)
            cal1 = Calendar.getInstance();
        if (cal2 == null)
            cal2 = Calendar.getInstance();
        cal1.setTime(date);

        // clear() resets the hour, minute, second and millisecond fields; without it the
        // three-argument set would keep cal2's earlier time of day.
        cal2.clear();
        cal2.set(cal1.get(Calendar.YEAR),
                cal1.get(Calendar.MONTH),
                cal1.get(Calendar.DAY_OF_MONTH)
        );

        return cal2.getTime();
    }

    /**
     * Compares year and day-of-year in the default zone; a null on either side gives false.
     */
    public boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;

        if (cal1 == null)
            cal1 = Calendar.getInstance();
        if (cal2 == null)
            cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isSameDayAndFutureTime(Date sessionStart, Date currentTime) {
        boolean result = false;
        if (sessionStart != null && currentTime != null) {
            if (cal1 == null)
                cal1 = Calendar.getInstance();
            if (cal2 == null)
                cal2 = Calendar.getInstance();
            cal1.setTime(sessionStart);
            cal2.setTime(currentTime);

            long millis1 = cal1.getTimeInMillis();
            long millis2 = cal2.getTimeInMillis();
            TimeZone tz = TimeZone.getDefault();
            int offset2 = tz.getOffset(cal2.getTimeInMillis()); //devices current timezone
            // True when the session start is at or before the current instant shifted back by the
            // device's current UTC offset. For example, with an offset of +2 hours and a current
            // time of 10:00 UTC, the threshold is 08:00 UTC.
            if (millis1 <= millis2 - offset2) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Chips are listed as session types, then days, then the time of day, then locations. Order
     * within each set follows HashSet iteration.
     */
    public List<FilterItem> getSelectedFilterItems() {
        Locale locale = Locale.getDefault();
        List<FilterItem> result = new ArrayList<>();

        for (String i : mSessionTypes) {
            result.add(new FilterItem(i, 2, 11, i));
        }

        for (Date i : mDays) {
            String day = formatDay(i, locale);
            result.add(new FilterItem(day, 2, 8, i));
        }

        if (!TextUtils.isEmpty(mDayTime)) {
            result.add(new FilterItem(mDayTimeDisplay, 2, 10, mDayTime));
        }

        for (String i : mLocations) {
            result.add(new FilterItem(i, 2, 12, i));
        }

        return result;
    }

    /**
     * Resets session types, days, locations and day time; the query stays.
     */
    public void clear() {
        mSessionTypes.clear();
        mDays.clear();
        mLocations.clear();
        mDayTime = DAY_TIME_ALL;
        mDayTimeDisplay = null;

        mModified = true;
    }

    /**
     * Builds an abbreviated weekday prefix followed by the locale's short date, e.g. a weekday
     * abbreviation, a comma and space, then the numeric date.
     */
    public static String formatDay(Date date, Locale locale) {
        DateFormat weekdayFormat = new SimpleDateFormat("EEE, ");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return weekdayFormat.format(date) + dateFormat.format(date);
    }

    public Set<String> getSelectedDays(Locale locale) {
        // LinkedHashSet keeps the iteration order of mDays and collapses identical labels into
        // one.
        Set<String> result = new LinkedHashSet<>();
        for (Date i : mDays) {
            result.add(formatDay(i, locale));
        }

        return result;
    }

    /**
     * Live sets are returned, so edits through them bypass the modified flag.
     */
    public Set<String> getSelectedLocations() {
        return mLocations;
    }

    public Set<String> getSelectedSessionTypes() {
        return mSessionTypes;
    }

    /**
     * Always marks the filter modified, even when the value is unchanged.
     */
    public void setDayTime(String dayTime, String dayTimeDisplay) {
        mDayTime = dayTime;
        mDayTimeDisplay = dayTimeDisplay;
        setModified(true);
    }

    /**
     * A null argument is never treated as the current day time, even though the "all" value is the
     * empty string.
     */
    public boolean isDayTime(String dayTime) {
        return dayTime != null && dayTime.equals(mDayTime);
    }

    public String getDayTime() {
        return mDayTime;
    }

    public String getDayTimeDisplay() {
        return mDayTimeDisplay;
    }

    public String get(Context context) {
        return null;
    }
}

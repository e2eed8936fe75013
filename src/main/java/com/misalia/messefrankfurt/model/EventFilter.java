/*
 * Keeps the user's filter choices for an event list: selected programs, selected days stored as
 * local-midnight dates, a free-text query split lazily into words, and four Boolean favourite
 * flags with their display labels. getFilteredEvents runs each event through matches, which
 * applies the program, day, favourite and text tests in turn, and sort orders a list by the chosen
 * key and then gives each event a section label. The setters raise mModified only when a value
 * really changes, and getFilteredEvents lowers it again after filtering. The two scratch Calendars
 * are shared by getDay, isSameDay and isSameDayAndFutureTime.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class EventFilter {
    public final static String SORT_BY_TIME = "time";
    public final static String SORT_BY_LOCATION = "location";
    public final static String SORT_BY_PROGRAM = "program";

    /**
     * Holds one of the three SORT_BY constants; sort leaves the list untouched for any other
     * value.
     */
    private String mSortOrder = SORT_BY_TIME;

    private Set<String> mPrograms = new HashSet<String>();

    private Set<Date> mDays = new HashSet<Date>();

    private String mQuery;

    /**
     * Words of mQuery, cached by getQueries and reset to null by setQuery so they are split again
     * only after the query text changes.
     */
    private transient String[] mQueries;

    /**
     * Set to true by any setter that changes state and by clear, and set back to false by
     * getFilteredEvents once a fresh filtered list is built.
     */
    private transient boolean mModified;

    /**
     * Favourite flags are tri-state: null means not set, which counts toward isEmpty, while
     * isVisited and the others treat null like false.
     */
    private Boolean visited;
    private Boolean note;
    private Boolean photo;
    private Boolean appointment;

    private String visitedDisplay;
    private String noteDisplay;
    private String photoDisplay;
    private String appointmentDisplay;

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Last result built by getFilteredEvents.
     */
    private transient List<Event> mFilteredList;

    public List<Event> getFilteredEvents(List<Event> events, FavoriteManager favoriteManager) {
        // An empty filter or a null list returns the input list itself, not a copy, and leaves
        // mModified as it was.
        if (!isEmpty() && events != null) {
            mFilteredList = new ArrayList<Event>();
            for (Event event : events) {
                if (matches(event, favoriteManager)) {
                    mFilteredList.add(event);
                }
            }
            setModified(false);
            return mFilteredList;
        }
        return events;
    }

    /**
     * Collects events whose booth id equals the given booth, in the map's insertion order. A null
     * map or an empty booth gives null, while a booth that matches nothing gives an empty list.
     */
    public static List<Event> getEventsForBooth(LinkedHashMap<String, Event> events, String booth) {
        if (events != null && !TextUtils.isEmpty(booth)) {
            List<Event> list = new ArrayList<Event>();

            for (Event event : events.values()) {
                if (booth.equals(event.getBoothId())) {
                    list.add(event);
                }
            }

            return list;
        }

        return null;
    }

    private boolean matches(Event event, FavoriteManager favoriteManager) {
        if (event == null) {
            return false;
        }

        // Each test is skipped when its selection is empty. Once days are selected, an event whose
        // start date is missing or fails to parse fails isDayChecked and is dropped.
        if (mPrograms != null && !mPrograms.isEmpty() && !isProgramChecked(event.getProgram())) {
            return false;
        }

        if (mDays != null && !mDays.isEmpty() && !isDayChecked(event.getParsedStartDate())) {
            return false;
        }

        // Favourite flags are combined with OR: an event passes if any enabled flag is also true
        // for it in the FavoriteManager. With no manager every event passes, and with no flag
        // enabled favMatches is ignored.
        boolean favMatches = favoriteManager == null
                || ((isVisited() && favoriteManager.isVisited(event))
                || (isNote() && favoriteManager.isNote(event))
                || (isPhoto() && favoriteManager.isPhoto(event))
                || (isAppointment() && favoriteManager.isAppointment(event)));
        boolean favFilter = isVisited() || isNote() || isPhoto() || isAppointment();
        if (!favMatches && favFilter) {
            return false;
        }

        String[] queries = getQueries();
        // An empty query array lets every event through, because Event.matchesAll would return
        // false for it.
        return queries == null || queries.length <= 0 || event.matchesAll(queries);
    }

    public String[] getQueries() {
        // An empty query is cached as a zero-length array rather than null, so the text is split
        // only once until setQuery resets the cache.
        if (mQueries == null) {
            if (!TextUtils.isEmpty(mQuery)) {
                mQueries = SortUtils.splitWords(mQuery);
            } else {
                mQueries = new String[0];
            }
        }
        return mQueries;
    }

    public void sort(List<Event> events, boolean isGridMode) {
        // Each sorter reorders the list in place and then overwrites every event's section label,
        // so the labels always follow the last sort.
        if (SORT_BY_TIME.equals(mSortOrder)) {
            sortByTime(events, isGridMode);
        } else if (SORT_BY_LOCATION.equals(mSortOrder)) {
            sortByLocation(events);
        } else if (SORT_BY_PROGRAM.equals(mSortOrder)) {
            sortByProgram(events);
        }
    }

    public static void sortByLocation(List<Event> events) {
        Collections.sort(events, EventFilter::compareByLocation);
        for (Event event : events) {
            event.setSection(event.getSortLocation());
        }
    }

    /**
     * A null lhs always sorts first and a null rhs last. Non-null events are ordered by program
     * position, then stage position, then getSortLocation text, then the start date string, then
     * the title.
     */
    public static int compareByLocation(Event lhs, Event rhs) {
        if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }

        int ret = SortUtils.compareInt(lhs.getProgramPos(), rhs.getProgramPos());
        if (ret == 0) {
            ret = SortUtils.compareInt(lhs.getStagePosition(), rhs.getStagePosition());
        }
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getSortLocation(), rhs.getSortLocation());
        }
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getStartDate(), rhs.getStartDate());
        }
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getTitle(), rhs.getTitle());
        }

        return ret;
    }

    public static void sortByProgram(List<Event> events) {
        Collections.sort(events, EventFilter::compareByProgram);
        for (Event event : events) {
            event.setSection(event.getProgram());
        }
    }

    /**
     * Orders by program position, then program name, start date string and title; sortByProgram
     * then uses the program name as each event's section.
     */
    public static int compareByProgram(Event lhs, Event rhs) {
        if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }

        int ret = SortUtils.compareInt(lhs.getProgramPos(), rhs.getProgramPos());
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getProgram(), rhs.getProgram());
        }
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getStartDate(), rhs.getStartDate());
        }
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getTitle(), rhs.getTitle());
        }

        return ret;
    }

    public static void sortByTime(List<Event> events, boolean isGridMode) {
        Collections.sort(events, EventFilter::compareByTime);
        for (Event event : events) {
            // In grid mode events are grouped under their start day, otherwise under their
            // formatted start time.
            event.setSection(isGridMode ? event.getStartDay() : event.getStartTime());
        }
    }

    /**
     * Orders by start date string, then location, then title; unlike compareByLocation it does not
     * use the positions or the stage title.
     */
    public static int compareByTime(Event lhs, Event rhs) {
        if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }

        int ret = SortUtils.compareText(lhs.getStartDate(), rhs.getStartDate());
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getLocation(), rhs.getLocation());
        }
        if (ret == 0) {
            ret = SortUtils.compareText(lhs.getTitle(), rhs.getTitle());
        }

        return ret;
    }

    public void setProgramChecked(String program, boolean isChecked) {
        // Changes the set and raises mModified only when the requested state differs from the
        // current one, so repeating the same call has no effect.
        if (mPrograms.contains(program) != isChecked) {
            if (isChecked) {
                mPrograms.add(program);
            } else {
                mPrograms.remove(program);
            }
            mModified = true;
        }
    }

    public boolean isProgramChecked(String program) {
        return mPrograms.contains(program);
    }

    public void setDayChecked(Date date, boolean isChecked) {
        if (date != null) {
            // The date is cut to local midnight first, so any time on the same day selects or
            // clears the same entry; a null date is ignored.
            Date day = getDay(date);
            if (mDays.contains(day) != isChecked) {
                if (isChecked) {
                    mDays.add(day);
                } else {
                    mDays.remove(day);
                }
                setModified(true);
            }
        }
    }

    public boolean isDayChecked(Date day) {
        if (day == null) {
            return false;
        }
        // Checks the event date after cutting it to local midnight, the same form setDayChecked
        // stores.
        day = getDay(day);
        return mDays.contains(day);
    }

    public void setQuery(String query) {
        // TextUtils.equals treats two nulls as equal, so setting null over null changes nothing
        // and keeps the cached words.
        if (!TextUtils.equals(query, mQuery)) {
            mQuery = query;
            mQueries = null;
            mModified = true;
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

    private transient Calendar cal1;
    private transient Calendar cal2;

    /**
     * Copies only year, month and day into a cleared Calendar, so the time fields are zero. For
     * example 14:30 on some date becomes 00:00 of that same date in the device's default time
     * zone.
     */
    public Date getDay(Date date) {
        if (date == null) {
            return null;
        }

        if (cal1 == null) {
            cal1 = Calendar.getInstance();
        }
        if (cal2 == null) {
            cal2 = Calendar.getInstance();
        }

        cal1.setTime(date);

        // clear() is needed because cal2 is reused; without it the hour, minute and millisecond
        // from an earlier call would stay in the result.
        cal2.clear();
        cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));

        return cal2.getTime();
    }

    public boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }

        if (cal1 == null) {
            cal1 = Calendar.getInstance();
        }
        if (cal2 == null) {
            cal2 = Calendar.getInstance();
        }

        cal1.setTime(date1);
        cal2.setTime(date2);

        // Compares year and day of year in the default time zone, so two times on the same
        // calendar date match whatever their hours.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isSameDayAndFutureTime(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }

        if (cal1 == null) {
            cal1 = Calendar.getInstance();
        }
        if (cal2 == null) {
            cal2 = Calendar.getInstance();
        }

        cal1.setTime(date1);
        cal2.setTime(date2);

        // True when date1 is at or before date2 shifted back by the default zone's offset at
        // date2. For example with an offset of one hour, 3,600,000 ms, a date2 at 12:00 UTC gives
        // a limit of 11:00 UTC.
        return cal1.getTimeInMillis() <= (cal2.getTimeInMillis() - TimeZone.getDefault().getOffset(cal2.getTimeInMillis()));
    }

    /**
     * Programs come first, in the HashSet's iteration order, then days, then each favourite flag
     * that is true and has a non-empty display label.
     */
    public List<FilterItem> getSelectedFilterItems() {
        List<FilterItem> matches = new ArrayList<FilterItem>();

        // view type 2; item types: 7 program, 8 day, 16 visited, 17 note, 18 photo, 19 appointment
        for (String program : mPrograms) {
            matches.add(new FilterItem(program, 2, 7, program));
        }

        Locale locale = Locale.getDefault();
        for (Date date : mDays) {
            String day = formatDay(date, locale);
            matches.add(new FilterItem(day, 2, 8, date));
        }

        if (isVisited() && !TextUtils.isEmpty(visitedDisplay)) {
            matches.add(new FilterItem(visitedDisplay, 2, 16, visitedDisplay));
        }
        if (isNote() && !TextUtils.isEmpty(noteDisplay)) {
            matches.add(new FilterItem(noteDisplay, 2, 17, noteDisplay));
        }
        if (isPhoto() && !TextUtils.isEmpty(photoDisplay)) {
            matches.add(new FilterItem(photoDisplay, 2, 18, photoDisplay));
        }
        if (isAppointment() && !TextUtils.isEmpty(appointmentDisplay)) {
            matches.add(new FilterItem(appointmentDisplay, 2, 19, appointmentDisplay));
        }

        return matches;
    }

    public boolean isEmpty() {
        // A favourite flag counts as set whenever it is non-null, even when false, so such a
        // filter is not empty and getFilteredEvents still builds a new list.
        return (mPrograms == null || mPrograms.isEmpty())
                && (mDays == null || mDays.isEmpty())
                && TextUtils.isEmpty(mQuery)
                && visited == null
                && note == null
                && photo == null
                && appointment == null
                ;
    }

    /**
     * Clears programs, days and every favourite flag and label, but leaves the text query and its
     * cached words as they are.
     */
    public void clear() {
        mPrograms.clear();
        mDays.clear();
        mModified = true;

        visited = null;
        note = null;
        photo = null;
        appointment = null;

        visitedDisplay = null;
        noteDisplay = null;
        photoDisplay = null;
        appointmentDisplay = null;
    }

    public static String formatDay(Date date, Locale locale) {
        // Built without a locale, so the weekday abbreviation and comma use the default locale,
        // while the short date that follows uses the locale given.
        DateFormat format = new SimpleDateFormat("EEE, ");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return format.format(date) + dateFormat.format(date);
    }

    /**
     * Returns the live set, not a copy, so changes made through it bypass mModified.
     */
    public Set<String> getSelectedPrograms() {
        return mPrograms;
    }

    public List<String> getSelectedDays(Locale locale) {
        List<String> days = new ArrayList<String>();

        for (Date date : mDays) {
            String day = formatDay(date, locale);
            days.add(day);
        }

        return days;
    }

    public boolean isVisited() {
        return visited != null && visited;
    }

    public boolean isNote() {
        return note != null && note;
    }

    public boolean isPhoto() {
        return photo != null && photo;
    }

    public boolean isAppointment() {
        return appointment != null && appointment;
    }

    public void setVisited(Boolean value, String display) {
        // The label is kept only while the flag is true and is cleared when it becomes false;
        // mModified is raised only when the stored value changes.
        if (visited != value) {
            visited = value;
            visitedDisplay = !value ? null : display;
            setModified(true);
        }
    }

    public void setNote(Boolean value, String display) {
        if (note != value) {
            note = value;
            noteDisplay = !value ? null : display;
            setModified(true);
        }
    }

    public void setPhoto(Boolean value, String display) {
        if (photo != value) {
            photo = value;
            photoDisplay = !value ? null : display;
            setModified(true);
        }
    }

    public void setAppointment(Boolean value, String display) {
        if (appointment != value) {
            appointment = value;
            appointmentDisplay = !value ? null : display;
            setModified(true);
        }
    }
}

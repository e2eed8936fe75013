/*
 * Builds a congress session from a JSON string by copying named members, and reads its speaker
 * references through SessionContactRef.arrayFromJson. Start and end dates stay as strings until
 * they are requested. The parsed dates, and the time texts derived from them, are computed on
 * request and cached in transient fields. Search works word by word: matchesAll requires every
 * word to pass matches, which looks in title, chairman and description.
 */
package com.misalia.messefrankfurt.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A congress session built from one JSON object. A session with a parent id is a sub-session;
 * DatabaseManager links it to its parent after loading. The links and the parsed dates and times
 * are transient.
 */
public class Session extends AbstractBaseModel {

    /**
     * Returned by getContentType, so list code can tell session entries apart by this string.
     */
    public final static String TAG = "Session";

    private String id;
    private String parentId;
    private String title;
    private String category;
    private String sortKey;
    private String startDate;
    private String endDate;
    private String location;
    private String chairman;
    private String description;
    private List<SessionContactRef> contacts;

    /**
     * Set only through setParentSession; fromJson never fills it, so it stays null until the
     * session is linked.
     */
    private transient Session parentSession;
    private transient List<Session> subSessions;

    /**
     * Caches of the parsed dates; each stays null while its string is missing or not yet parsed.
     */
    private transient Date mStartDate;
    private transient Date mEndDate;

    /**
     * Formatted time texts, computed from the parsed dates on first request and kept afterwards.
     */
    private transient String startTime;
    private transient String endTime;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        // The room is shown as the subtitle of a session row.
        return location;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The session type.
     */
    public String getCategory() {
        return category;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getLocation() {
        return location;
    }

    public String getChairman() {
        return chairman;
    }

    public String getDescription() {
        return description;
    }

    public List<SessionContactRef> getContacts() {
        return contacts;
    }

    public void setParentSession(Session parentSession) {
        this.parentSession = parentSession;
    }

    /**
     * Created on first call, so sub-sessions can be added to the returned list.
     */
    public List<Session> getSubSessions() {
        // Later calls return the same list instance, so additions made by callers persist on this
        // session.
        if (subSessions == null) {
            subSessions = new ArrayList<Session>();
        }
        return subSessions;
    }

    public Date getParsedStartDate() {
        // A null result from parseDate leaves the cache empty, so the next call parses again.
        if (mStartDate == null && startDate != null) {
            mStartDate = GsonUtils.getInstance().parseDate(startDate);
        }
        return mStartDate;
    }

    public Date getParsedEndDate() {
        if (mEndDate == null && endDate != null) {
            mEndDate = GsonUtils.getInstance().parseDate(endDate);
        }
        return mEndDate;
    }

    public String getStartTime() {
        if (startTime == null) {
            // Builds on getParsedStartDate, so the date is parsed first if needed; the text is
            // then cached like the date.
            startTime = GsonUtils.getInstance().getEventTime(getParsedStartDate());
        }
        return startTime;
    }

    public String getEndTime() {
        if (endTime == null) {
            endTime = GsonUtils.getInstance().getEventTime(getParsedEndDate());
        }
        return endTime;
    }

    public String getStartDay() {
        // Unlike the times, the day text is not cached and is formatted anew on each call.
        return GsonUtils.getInstance().getEventDay(getParsedStartDate());
    }

    /**
     * Checks one query word against the split words of title, chairman and description; the
     * first hit returns.
     */
    @Override
    public boolean matches(String query) {
        // A null field is skipped rather than split, so a session missing its title or chairman
        // can still match through its description.
        if (title != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(title))) {
            return true;
        }

        if (chairman != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(chairman))) {
            return true;
        }

        return description != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(description));
    }

    /**
     * Every word must match, each in any field. A null or empty array matches nothing.
     */
    public boolean matchesAll(String[] queries) {
        if (queries == null || queries.length <= 0) {
            return false;
        }

        // Each word may match a different field: for {"solar", "panel"}, "solar" can hit the title
        // and "panel" the description; the loop stops at the first word with no hit.
        for (String query : queries) {
            if (!matches(query)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the JSON parses to nothing.
     */
    public static Session fromJson(String json) {
        GsonUtils gson = GsonUtils.getInstance();
        // The JSON is read as a generic element and copied member by member by name, rather than
        // mapped onto the class.
        JsonElement element = gson.fromJson(json, JsonElement.class);
        Session session = null;
        if (element != null) {
            session = new Session();

            session.id = gson.getString(element, "id");
            session.parentId = gson.getString(element, "parentId");
            session.title = gson.getString(element, "title");
            session.category = gson.getString(element, "category");
            session.sortKey = gson.getString(element, "sortKey");

            // Dates are kept as strings here; parsing waits until getParsedStartDate or
            // getParsedEndDate is called.
            session.startDate = gson.getString(element, "startDate");
            session.endDate = gson.getString(element, "endDate");

            session.location = gson.getString(element, "location");
            session.chairman = gson.getString(element, "chairman");
            session.description = gson.getString(element, "description");

            // Passes whatever getArray returns; when it is null, contacts stays null rather than
            // empty.
            session.contacts = SessionContactRef.arrayFromJson(gson.getArray(element, "contacts"));
        }
        return session;
    }

    /**
     * A speaker of a session: the id of the session contact and its role, "Author" or "Co-Author".
     */
    public static class SessionContactRef {

        private String sessionContactId;
        private String type;

        public String getSessionContactId() {
            return sessionContactId;
        }

        public String getType() {
            return type;
        }

        /**
         * A null array gives null.
         */
        public static List<SessionContactRef> arrayFromJson(JsonArray array) {
            List<SessionContactRef> refs = null;
            // Callers of getContacts therefore have to handle null as well as an empty list.
            if (array != null) {
                GsonUtils gson = GsonUtils.getInstance();
                refs = new ArrayList<SessionContactRef>();

                for (JsonElement element : array) {
                    // One ref per element, in array order; duplicates are kept.
                    SessionContactRef ref = new SessionContactRef();
                    ref.sessionContactId = gson.getString(element, "sessionContactId");
                    ref.type = gson.getString(element, "type");
                    refs.add(ref);
                }
            }
            return refs;
        }
    }
}

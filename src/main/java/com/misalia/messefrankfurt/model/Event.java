/*
 * Holds one event record read from a JSON string by fromJson, together with the column and table
 * names used to store it. Every scalar field is copied one by one from the JSON element, and the
 * nested contact array is turned into EventContact objects. Start and end dates stay as strings
 * and are parsed only on first use into transient Date caches, which the start-time, end-time and
 * day helpers then format. matches and matchesAll do word search over the title, the two
 * descriptions and the contacts. The static keyToId and keysToIds strip the last colon suffix from
 * sync keys.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event extends AbstractBaseModel {

    public final static String TAG = "Event";
    public static final String TABLE_NAME = TAG.toLowerCase();

    public final static String INDEX_NAME = "idx_" + TAG.toLowerCase();

    public final static String COLUMN_JSON = "json";

    public final static String COLUMN_ID = "id";
    public final static String COLUMN_STAGE_TITLE = "stageTitle";
    public final static String COLUMN_LOCATION = "location";
    public final static String COLUMN_TITLE = "title";
    public final static String COLUMN_PROGRAM = "program";
    public final static String COLUMN_GROUP_ID = "groupId";
    public final static String COLUMN_START_DATE = "startDate";
    public final static String COLUMN_END_DATE = "endDate";
    public final static String COLUMN_PROGRAM_POS = "programPos";

    private String id;

    private String groupId;

    private int programPos;

    private String program;

    private String title;

    private String startDate;
    private String endDate;

    private String description;
    private String shortDescription;

    private String location;
    private String hall;
    private String booth;
    private String boothId;

    private String stageTitle;
    private String stageDescription;
    private String stageLocation;

    private String language;
    private List<String> simultaneousTranslations;

    private boolean allDay;
    private boolean repeat;

    private boolean onlyTitle;

    private String image;

    private String syncKey;

    private List<EventContact> contact;

    private int stagePosition;

    /**
     * Parsed forms of startDate and endDate, filled on first use by getParsedStartDate and
     * getParsedEndDate; transient, so Gson and Java serialization skip them.
     */
    private transient Date mStartDate;
    private transient Date mEndDate;

    /**
     * Formatted times cached by getStartTime and getEndTime; like the Date caches they are never
     * reset, so they must be rebuilt if the date strings change.
     */
    private transient String startTime;
    private transient String endTime;

    public String getDisplayTitle() {
        return title;
    }

    public String getDisplaySubTitle() {
        return location;
    }

    public String getId() {
        return id;
    }

    public String getSyncKey() {
        // Falls back to id when no sync key was supplied, so the result is null only when both are
        // null.
        return (syncKey != null) ? syncKey : id;
    }

    public String getGroupId() {
        // fromJson never reads a group id, so events built from JSON always report their own id
        // here.
        return (groupId != null) ? groupId : id;
    }

    public String getProgram() {
        return program;
    }

    public int getProgramPos() {
        return programPos;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLocation() {
        return location;
    }

    public String getHall() {
        return hall;
    }

    public String getBooth() {
        return booth;
    }

    public String getBoothId() {
        return boothId;
    }

    public String getStageTitle() {
        return stageTitle;
    }

    public String getStageDescription() {
        return stageDescription;
    }

    public String getStageLocation() {
        return stageLocation;
    }

    public String getLanguage() {
        return language;
    }

    public List<String> getSimultaneousTranslations() {
        return simultaneousTranslations;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isOnlyTitle() {
        return onlyTitle;
    }

    public String getImage() {
        return image;
    }

    public int getStagePosition() {
        return stagePosition;
    }

    public List<EventContact> getContact() {
        // Creates the list on first access so callers never get null; this also makes the field
        // non-null for the contact loop in matches.
        if (contact == null) {
            contact = new ArrayList<EventContact>();
        }
        return contact;
    }

    public Date getParsedStartDate() {
        // The result is cached only when parsing gives a non-null Date, so a string that fails to
        // parse is parsed again on every call.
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
            // A null parsed date is passed through to getEventTime as it is; the formatted result
            // is cached even though the Date came from another cache.
            startTime = GsonUtils.getInstance().getEventTime(getParsedStartDate());
        }
        return startTime;
    }

    public String getStartDay() {
        // Not cached, unlike the start and end times, so it is formatted again on each call;
        // sortByTime calls it once per event in grid mode.
        return GsonUtils.getInstance().getEventDay(getParsedStartDate());
    }

    public String getEndTime() {
        if (endTime == null) {
            endTime = GsonUtils.getInstance().getEventTime(getParsedEndDate());
        }
        return endTime;
    }

    public boolean matches(String query) {
        // Each text field is split into words by SortUtils.splitWords and tested against the
        // single query word with SortUtils.startsWithNormalized; checking stops at the first field
        // that matches, in the order title, description, short description, contacts.
        if (title != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(title))) {
            return true;
        }

        if (description != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(description))) {
            return true;
        }

        if (shortDescription != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(shortDescription))) {
            return true;
        }

        // Reads the field directly rather than through getContact, so an event whose contact list
        // was never set is searched without a list being created.
        if (contact != null && contact.size() > 0) {
            for (EventContact eventContact : contact) {
                if (eventContact.matches(query)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires every query word to match, each possibly in a different field. A null or empty
     * array gives false, so callers that want an empty query to match everything must test for
     * that first, as EventFilter.matches does.
     */
    public boolean matchesAll(String[] queries) {
        if (queries == null || queries.length <= 0) {
            return false;
        }

        for (String query : queries) {
            if (!matches(query)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the JSON text gives no element; otherwise builds a new Event field by
     * field through GsonUtils lookups. groupId is not read here, and the transient caches start
     * out empty.
     */
    public static Event fromJson(String json) {
        GsonUtils gson = GsonUtils.getInstance();
        JsonElement element = gson.fromJson(json, JsonElement.class);
        Event details = null;
        if (element != null) {
            details = new Event();

            details.id = gson.getString(element, "id");
            details.syncKey = gson.getString(element, "syncKey");

            details.program = gson.getString(element, "program");
            details.title = gson.getString(element, "title");

            details.startDate = gson.getString(element, "startDate");
            details.endDate = gson.getString(element, "endDate");

            details.description = gson.getString(element, "description");
            details.shortDescription = gson.getString(element, "shortDescription");

            details.location = gson.getString(element, "location");
            details.hall = gson.getString(element, "hall");
            details.booth = gson.getString(element, "booth");
            details.boothId = gson.getString(element, "boothId");

            details.stageTitle = gson.getString(element, "stageTitle");
            details.stageDescription = gson.getString(element, "stageDescription");
            details.stageLocation = gson.getString(element, "stageLocation");

            details.language = gson.getString(element, "language");
            details.image = gson.getString(element, "image");

            details.programPos = gson.getInt(element, "programPos");
            details.allDay = gson.getBoolean(element, "allDay");
            details.repeat = gson.getBoolean(element, "repeat");
            details.onlyTitle = gson.getBoolean(element, "onlyTitle");

            // EventContact.arrayFromJson returns null when given a null array; getContact later
            // replaces such a null with an empty list.
            details.contact = EventContact.arrayFromJson(gson.getArray(element, "contact"));

            details.stagePosition = gson.getInt(element, "stagePosition");
            details.simultaneousTranslations = gson.getStringArray(element, "simultaneousTranslations");
        }
        return details;
    }

    public String getSortLocation() {
        // Prefers a non-empty stage title and otherwise uses the location, with "" for a null
        // location, so the value is never null when used as a sort key or a section label.
        if (!TextUtils.isEmpty(stageTitle)) {
            return stageTitle;
        } else {
            return location == null ? "" : location;
        }
    }

    /**
     * Cuts the key at its last colon, for example "abc:2" becomes "abc" and "a:b:c" becomes "a:b".
     * A colon at index 0 is not treated as a separator, so ":x" stays ":x"; a key without a colon
     * and a null key are returned unchanged.
     */
    public static String keyToId(String syncKey) {
        if (syncKey != null) {
            final int pos = syncKey.lastIndexOf(':');
            if (pos > 0) {
                syncKey = syncKey.substring(0, pos);
            }
        }
        return syncKey;
    }

    public static List<String> keysToIds(List<String> keys) {
        // A null input list gives null, not an empty list; otherwise the output keeps the input
        // order and duplicates, one id per key.
        List<String> ids = null;
        if (keys != null) {
            ids = new ArrayList<String>();
            for (String key : keys) {
                ids.add(keyToId(key));
            }
        }
        return ids;
    }

    @Override
    public String getContentType() {
        return "Event";
    }

    /**
     * A speaker or contact attached to an event, built only from the event's JSON contact array;
     * it has no id and reports no content type.
     */
    public static class EventContact extends AbstractBaseModel {
        public final static String TAG = "Contact";

        private String category;
        private String image;
        private String position;
        private String vita;
        private String firstName;
        private String lastName;
        private String fullName;
        private String fullNameWithTitle;
        private String company;
        private String companyUrl;

        public String getCategory() {
            return category;
        }

        public String getId() {
            return null;
        }

        public String getImage() {
            return image;
        }

        public String getPosition() {
            return position;
        }

        public String getVita() {
            return vita;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getFullNameWithTitle() {
            return fullNameWithTitle;
        }

        public String getCompany() {
            return company;
        }

        public String getCompanyUrl() {
            return companyUrl;
        }

        @Override
        public String getDisplayIconUrl() {
            return image;
        }

        @Override
        public String getDisplayTitle() {
            return fullNameWithTitle;
        }

        /**
         * Keeps the order of the JSON array and leaves out any entry for which fromJson returns
         * null; a null array gives null rather than an empty list.
         */
        public static List<EventContact> arrayFromJson(JsonArray array) {
            List<EventContact> contacts = null;
            if (array != null) {
                contacts = new ArrayList<EventContact>();

                for (JsonElement element : array) {
                    EventContact item = fromJson(element);
                    if (item != null) {
                        contacts.add(item);
                    }
                }
            }
            return contacts;
        }

        /**
         * Returns null only for a null element; otherwise every contact field is copied as a
         * string through GsonUtils.
         */
        private static EventContact fromJson(JsonElement element) {
            GsonUtils gson = GsonUtils.getInstance();
            EventContact contact = null;
            if (element != null) {
                contact = new EventContact();

                contact.category = gson.getString(element, "category");
                contact.image = gson.getString(element, "image");
                contact.position = gson.getString(element, "position");
                contact.vita = gson.getString(element, "vita");

                contact.firstName = gson.getString(element, "firstName");
                contact.lastName = gson.getString(element, "lastName");
                contact.fullName = gson.getString(element, "fullName");
                contact.fullNameWithTitle = gson.getString(element, "fullNameWithTitle");
                contact.company = gson.getString(element, "company");
                contact.companyUrl = gson.getString(element, "companyUrl");
            }
            return contact;
        }

        @Override
        public String getContentType() {
            return null;
        }
    }
}

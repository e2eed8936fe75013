/*
 * A session speaker or contact. fromJson fills its stored fields one key at a time from JSON. The
 * type is attached later through setType. getCountry turns the ISO code into a display name once
 * and caches it, and matchesAll does a case-insensitive search over the text fields. Both type and
 * country are transient, so Gson serialization skips them.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.Locale;

public class SessionContact extends AbstractBaseModel {

    public static final String TAG = "SessionContact";

    public static final String TYPE_AUTHOR = "Author";
    public static final String TYPE_CO_AUTHOR = "Co-Author";

    public static final String TABLE_NAME = "sessionContact";
    public static final String INDEX_NAME = "idx_session_contact";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JSON = "json";

    private String id;
    private String imageUrl;
    private String firstName;
    private String lastName;
    private String fullNameWithTitle;
    private String company;
    private String vita;
    private String countryIso;

    // dynamic fields that are not serialized
    private transient String type;
    /**
     * A cache for getCountry; it stays null until a non-empty countryIso resolves it.
     */
    private transient String country;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getDisplayTitle() {
        return fullNameWithTitle;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplaySubTitle() {
        // The localized country name, which may be null when there is no countryIso.
        return getCountry();
    }

    @Override
    public String getDisplayIconUrl() {
        return getImageUrl();
    }

    public String getCountry() {
        // Computed on the first call and cached. For example, countryIso "DE" gives "Germany" when
        // the default locale is English. The name keeps the language of the locale in use at that
        // first call. While countryIso is empty nothing is cached, so each call checks again and
        // returns null.
        if (country == null) {
            if (!TextUtils.isEmpty(countryIso)) {
                country = new Locale("", countryIso).getDisplayCountry();
            }
        }
        return country;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullNameWithTitle() {
        return fullNameWithTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getVita() {
        return vita;
    }

    public String getCountryIso() {
        return countryIso;
    }

    /**
     * Parses into a generic JsonElement and copies each key through GsonUtils.getString. It
     * returns null if parsing gives no element. type and country are left unset.
     */
    public static SessionContact fromJson(String json) {
        SessionContact sessionContact = null;
        GsonUtils gsonUtils = GsonUtils.getInstance();
        JsonElement element = gsonUtils.fromJson(json, JsonElement.class);
        if (element != null) {
            sessionContact = new SessionContact();
            sessionContact.id = gsonUtils.getString(element, "id");
            sessionContact.imageUrl = gsonUtils.getString(element, "imageUrl");
            sessionContact.firstName = gsonUtils.getString(element, "firstName");
            sessionContact.lastName = gsonUtils.getString(element, "lastName");
            sessionContact.fullNameWithTitle = gsonUtils.getString(element, "fullNameWithTitle");
            sessionContact.company = gsonUtils.getString(element, "company");
            sessionContact.vita = gsonUtils.getString(element, "vita");
            sessionContact.countryIso = gsonUtils.getString(element, "countryIso");
        }
        return sessionContact;
    }

    /**
     * Returns true only when every term is found; a null or empty array gives false.
     */
    public boolean matchesAll(String[] searchTerms) {
        boolean isMatch = false;
        if (searchTerms != null && searchTerms.length > 0) {
            // build a search String out of all available content we have
            String content = "";
            if (!TextUtils.isEmpty(firstName)) {
                content += firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                content += lastName;
            }
            if (!TextUtils.isEmpty(fullNameWithTitle)) {
                content += fullNameWithTitle;
            }
            if (!TextUtils.isEmpty(company)) {
                content += company;
            }
            if (!TextUtils.isEmpty(vita)) {
                content += vita;
            }
            // If every field is empty, isMatch stays false even though terms were given.
            if (!TextUtils.isEmpty(content)) {
                content = content.toLowerCase();
                isMatch = true;
                // go through each search term and find them in the content
                for (String term : searchTerms) {
                    // Null terms are skipped. Each other term has its spaces removed and is
                    // lower-cased, so "Ann Lee" becomes "annlee" and still matches the joined
                    // names. The content keeps any spaces of its own. The first term that is not
                    // found ends the loop with false.
                    if (term != null && !content.contains(term.replace(" ", "").toLowerCase())) {
                        isMatch = false;
                        break;
                    }
                }
            }
        }
        return isMatch;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}

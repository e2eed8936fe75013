/*
 * Filters and sorts session contacts by checked companies, checked country ISO codes and a
 * free-text query. Setters mark the filter modified only when a value actually changes.
 * getFilteredContacts uses that flag to decide whether to rebuild its cached list or return the
 * same list again. Sorting is separate from filtering: sortBySortOrder orders a list in place by
 * the chosen field, then writes a section label into each contact for list headers. The query text
 * is split into words lazily and cached until the query changes.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SessionContactFilter {
    public static final String SORT_BY_FIRST_NAME = "first_name";
    public static final String SORT_BY_LAST_NAME = "last_name";
    public static final String SORT_BY_COMPANY = "company";
    public static final String SORT_BY_COUNTRY = "country";
    
    /**
     * A new filter sorts by last name until setSortOrder is called; changing the sort order never
     * sets the modified flag, because it does not affect which contacts pass.
     */
    private String mSortOrder = SORT_BY_LAST_NAME;
    private String mQuery;

    private Set<String> mCompanies = new HashSet<>();
    private Set<String> mCountries = new HashSet<>();

    /**
     * These fields are derived state, marked transient so serialization skips them; after a
     * restore they start null or false and are rebuilt on demand.
     */
    private transient String[] mQueries;
    private transient List<SessionContact> mFilteredList;
    private transient boolean mModified;

    public SessionContactFilter() {

    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }
    
    /**
     * The list argument is read only when the cache is null or modified; otherwise the previous
     * result is returned even if a different collection is passed in. Callers must call a setter
     * or setModified(true) after the source data changes.
     */
    public List<SessionContact> getFilteredContacts(Collection<SessionContact> list) {
        if (mFilteredList == null || isModified()) {
            mFilteredList = new ArrayList<>();
            for (SessionContact i : list) {
                if (matches(i)) {
                    mFilteredList.add(i);
                }
            }
            setModified(false);
        }

        return mFilteredList;
    }

    /**
     * All active criteria must pass. An empty company set, empty country set or empty query
     * disables that criterion rather than rejecting everything.
     */
    private boolean matches(SessionContact record) {
        if (!mCompanies.isEmpty()) {
            if (!isCompanyChecked(record.getCompany()))
                return false;
        }

        if (!mCountries.isEmpty()) {
            if (!isCountryChecked(record.getCountryIso()))
                return false;
        }

        String[] queries = getQueries();
        if (queries != null && queries.length > 0) {
            if (!record.matchesAll(queries)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The split result is cached in mQueries until setQuery resets it. A null or empty query
     * yields an empty array, so matches skips the text test.
     */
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

    public void sort(List<SessionContact> values) {
        sortBySortOrder(values, mSortOrder);
    }

    /**
     * Comparison cascades: company or country first when chosen, then last name, then first name,
     * each tier used on a tie. An unknown order compares last name, then first name, like
     * SORT_BY_LAST_NAME, but assigns no sections.
     */
    public static void sortBySortOrder(List<SessionContact> values, final String sortOrder) {
        Collections.sort(values, new Comparator<SessionContact>() {
            @Override
            public int compare(SessionContact lhs, SessionContact rhs) {
                int result = 0;
                if (SORT_BY_COUNTRY.equals(sortOrder)) {
                    result = SortUtils.compareText(lhs.getCountry(), rhs.getCountry());
                } else if (SORT_BY_COMPANY.equals(sortOrder)) {
                    result = SortUtils.compareText(lhs.getCompany(), rhs.getCompany());
                }

                if (result == 0 || SORT_BY_LAST_NAME.equals(sortOrder))
                    result = SortUtils.compareText(lhs.getLastName(), rhs.getLastName());

                // For SORT_BY_FIRST_NAME the last-name result from the line above is overwritten,
                // so first name alone decides the order. With first names "Anna" and "Ben", "Anna"
                // sorts first whatever the surnames are.
                if (result == 0 || SORT_BY_FIRST_NAME.equals(sortOrder))
                    result = SortUtils.compareText(lhs.getFirstName(), rhs.getFirstName());

                return result;
            }
        });

        // Sections are the first alphanumeric character of the sorted field. Country sort uses the
        // whole country name, so each country gets its own header.
        for (SessionContact i : values) {
            if (SORT_BY_FIRST_NAME.equals(sortOrder)) {
                i.setSection(SortUtils.getFirstAlphanumeric(i.getFirstName()));
            } else if (SORT_BY_LAST_NAME.equals(sortOrder)) {
                i.setSection(SortUtils.getFirstAlphanumeric(i.getLastName()));
            } else if (SORT_BY_COMPANY.equals(sortOrder)) {
                i.setSection(SortUtils.getFirstAlphanumeric(i.getCompany()));
            } else if (SORT_BY_COUNTRY.equals(sortOrder)) {
                i.setSection(i.getCountry());
            }
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so repeating the same query leaves the cache
     * valid.
     */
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

    public List<FilterItem> getSelectedFilterItems() {
        List<FilterItem> result = new ArrayList<>();
        for (String key : mCompanies) {
            result.add(new FilterItem(key, 2, 13, key));
        }
        for (String iso : mCountries) {
            // A Locale with only a country code turns the ISO code into a name in the device
            // language. For example, "DE" shows as "Germany" on an English device.
            Locale locale = new Locale("", iso);
            result.add(new FilterItem(locale.getDisplayCountry(), 2, 14, iso));
        }

        return result;
    }

    /**
     * Only the company and country selections are reset. The query is kept, and the modified flag
     * is set unconditionally.
     */
    public void clear() {
        mCompanies.clear();
        mCountries.clear();

        mModified = true;
    }

    public boolean isCompanyChecked(String key) {
        return mCompanies.contains(key);
    }

    public void setCompanyChecked(String key, boolean checked) {
        // Checking an already checked key, or unchecking an absent one, changes nothing and keeps
        // the cache valid.
        if (mCompanies.contains(key) != checked) {
            if (checked) {
                mCompanies.add(key);
            } else {
                mCompanies.remove(key);
            }
            mModified = true;
        }
    }

    public boolean isCountryChecked(String key) {
        return mCountries.contains(key);
    }

    public void setCountryChecked(String key, boolean checked) {
        if (mCountries.contains(key) != checked) {
            if (checked) {
                mCountries.add(key);
            } else {
                mCountries.remove(key);
            }
            mModified = true;
        }
    }

    /**
     * These getters return the live sets. Edits made through them do not set mModified, so the
     * cached filtered list will not notice them.
     */
    public Set<String> getCheckedCompanies() {
        return mCompanies;
    }
    
    public Set<String> getCheckedCountries() {
        return mCountries;
    }
}

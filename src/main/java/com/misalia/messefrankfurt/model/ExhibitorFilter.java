/*
 * Holds an exhibitor search state: a free-text query, single-choice criteria (country, hall,
 * category, special), boolean and favorite flags, parallel fairs, an offline and an online sort
 * order, and a paging position. matches tests one exhibitor against every set criterion, and
 * getFilteredList runs it over a list and caches the result. The static sort helpers give each
 * entry a section heading, then order entries through sortBySection, adding or dropping "ADD"
 * copies for exhibitors in several halls or specials. Setters raise the modified flag on real
 * changes, and a filtering pass clears it.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Comparator implementation returns 0 for every pair, so sorting with this object keeps the
 * existing order.
 */
public class ExhibitorFilter implements Comparator<Exhibitor> {

    public static final String SORT_BY_NAME = "name";
    public static final String SORT_BY_LOCATION = "location";
    public static final String SORT_BY_COUNTRY = "country";
    public static final String SORT_BY_RELEVANCE = "relevance";
    /**
     * The search modes are bit flags; getSortOrder, setSortOrder and isValidSortOrder test only
     * the offline bit, so a mode with both bits set counts as offline.
     */
    public static final int SEARCH_MODE_OFFLINE = 1;
    public static final int SEARCH_MODE_ONLINE = 1 << 1;
    /**
     * Marks the extra entries made by sortByHall and sortBySpecial for exhibitors listed under
     * several sections; the sort helpers remove these before they rebuild sections.
     */
    private static final String CONTENT_TYPE_ADD = "ADD";
    /**
     * Page size used by getStart; setMaxResults can override it.
     */
    private static final int DEFAULT_MAX_RESULTS = 40;

    private String onlineSortOrder;
    private String offlineSortOrder;
    private String query;
    private String location;
    private String countryISO3;
    private String categoryId;
    private String specialId;
    /**
     * The Boolean flags have three states: null means no restriction. isEmpty checks only for
     * null, so a flag set to false still counts as an active criterion there.
     */
    private Boolean novelty;
    private Boolean pressRelease;
    private Boolean visited;
    private Boolean note;
    private Boolean photo;
    private Boolean appointment;
    /**
     * Each display field holds the label shown for its criterion. The setters and toggles fill it
     * only while the criterion is active, and getFilteredDisplay and getSelectedFilterItems read
     * it.
     */
    private String visitedDisplay;
    private String noteDisplay;
    private String photoDisplay;
    private String appointmentDisplay;

    /**
     * Product IDs passed to setNovelty and used by matches; being transient, this field is skipped
     * by serialization and is not copied by apply.
     */
    private transient HashSet<String> productIds;
    /**
     * Keyed by parallel fair ID; apply copies the reference, so two filters that share a state
     * share one map and its model objects.
     */
    private HashMap<String, ParallelFairFilterModel> parallelFairs;
    private String currentFairId;

    private String categoryDisplay;
    private String locationDisplay;
    private String countryDisplay;
    private String specialDisplay;
    private String noveltyDisplay;
    private String pressReleaseDisplay;

    /**
     * Cached word split of query, built lazily by getQueries and reset by setQuery.
     */
    private transient String[] queries;
    private transient int resultsPosition;
    private int resultsTotal;
    private transient int maxResults = DEFAULT_MAX_RESULTS;
    /**
     * Last result of getFilteredList; clearFilter and setResultsPosition drop it.
     */
    private transient List<Exhibitor> mFilteredList;
    /**
     * Raised by criteria changes and cleared after getFilteredList builds a list, so callers can
     * tell whether the cached results are stale.
     */
    private transient boolean modified;


    /**
     * Starts with online sort by relevance and offline sort by name. All criteria stay null, so
     * isEmpty is true.
     */
    public ExhibitorFilter() {
        clearSort();
    }

    /**
     * The copy counts as unchanged, even though apply raised modified.
     */
    public ExhibitorFilter(ExhibitorFilter other) {
        apply(other);
        modified = false;
    }

    /**
     * Copies criteria, sort orders and display labels but not productIds, the query cache, the
     * paging state, maxResults or the cached list. The copy is marked modified.
     */
    public void apply(ExhibitorFilter other) {
        modified = true;
        this.query = other.query;
        this.onlineSortOrder = other.onlineSortOrder;
        this.offlineSortOrder = other.offlineSortOrder;
        this.location = other.location;
        this.countryISO3 = other.countryISO3;
        this.categoryId = other.categoryId;
        this.specialId = other.specialId;
        this.novelty = other.novelty;
        this.pressRelease = other.pressRelease;
        this.parallelFairs = other.parallelFairs;
        this.currentFairId = other.currentFairId;
        this.categoryDisplay = other.categoryDisplay;
        this.locationDisplay = other.locationDisplay;
        this.countryDisplay = other.countryDisplay;
        this.specialDisplay = other.specialDisplay;
        this.noveltyDisplay = other.noveltyDisplay;
        this.pressReleaseDisplay = other.pressReleaseDisplay;
        this.visited = other.visited;
        this.note = other.note;
        this.photo = other.photo;
        this.appointment = other.appointment;
        this.visitedDisplay = other.visitedDisplay;
        this.noteDisplay = other.noteDisplay;
        this.photoDisplay = other.photoDisplay;
        this.appointmentDisplay = other.appointmentDisplay;
    }

    public void clearSort() {
        modified = true;
        onlineSortOrder = SORT_BY_RELEVANCE;
        offlineSortOrder = SORT_BY_NAME;
    }

    /**
     * Resets every criterion and the paging counters but keeps the query, both sort orders and
     * productIds.
     */
    public void clearFilter() {
        modified = true;
        resultsPosition = 0;
        resultsTotal = 0;
        location = null;
        countryISO3 = null;
        categoryId = null;
        specialId = null;
        locationDisplay = null;
        countryDisplay = null;
        categoryDisplay = null;
        specialDisplay = null;
        novelty = null;
        pressRelease = null;
        mFilteredList = null;
        parallelFairs = null;
        currentFairId = null;
        visited = null;
        note = null;
        photo = null;
        appointment = null;
        visitedDisplay = null;
        noteDisplay = null;
        photoDisplay = null;
        appointmentDisplay = null;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Changing the query drops the cached word split so getQueries rebuilds it. Paging restarts at
     * 0 even when the query is unchanged.
     */
    public void setQuery(String query) {
        if (!TextUtils.equals(query, this.query)) {
            this.query = query;
            this.queries = null;
            setModified(true);
        }
        resultsPosition = 0;
    }

    /**
     * With no active criteria, or a null input, returns the input list itself unchanged. Otherwise
     * it builds a new list of the matching exhibitors, keeps it in mFilteredList and clears
     * modified. An input with no matches yields an empty list, not null.
     */
    public List<Exhibitor> getFilteredList(List<Exhibitor> unfilteredList, FavoriteManager favoriteManager) {
        if (!isEmpty() && unfilteredList != null) {
            mFilteredList = new ArrayList<Exhibitor>();

            for (Exhibitor exhibitor : unfilteredList) {
                if (matches(exhibitor, favoriteManager) && mFilteredList != null) {
                    mFilteredList.add(exhibitor);
                }
            }
            setModified(false);
            unfilteredList = mFilteredList;
        }

        return unfilteredList;
    }

    /**
     * Checks criteria in turn and rejects on the first one that fails. A criterion that is null or
     * unset imposes no restriction, and the free-text query is checked last.
     */
    public boolean matches(Exhibitor exhibitor, FavoriteManager favoriteManager) {
        if (exhibitor == null) {
            return false;
        }

        if (countryISO3 != null && !exhibitor.matchesCountry(countryISO3)) {
            return false;
        }
        if (location != null && !exhibitor.matchesHall(location)) {
            return false;
        }
        if (categoryId != null && !exhibitor.matchesCategory(categoryId)) {
            return false;
        }
        if (specialId != null && !exhibitor.matchesSpecial(specialId)) {
            return false;
        }
        // Only a true flag restricts; false and null both let every exhibitor through.
        if (pressRelease != null && pressRelease) {
            if (!exhibitor.hasPressRelease()) {
                return false;
            }
        }
        if (novelty != null && novelty) {
            // With novelty on but no product IDs supplied, the novelty check passes every
            // exhibitor.
            if (productIds != null && !exhibitor.matchesOneProduct(productIds)) {
                return false;
            }
        }

        //parallel fair check
        if (!exhibitor.matchesParallelFairs(parallelFairs, currentFairId)) {
            return false;
        }

        // The favorite flags combine with OR. When any of them is set, the exhibitor must satisfy
        // at least one set flag. Example: visited and note set, and the exhibitor has only a note,
        // so it passes. The check is skipped when favoriteManager is null.
        if (favoriteManager != null &&
                !((isVisited() && favoriteManager.isVisited(exhibitor)) ||
                        (isNote() && favoriteManager.isNote(exhibitor)) ||
                        (isPhoto() && favoriteManager.isPhoto(exhibitor)) ||
                        (isAppointment() && favoriteManager.isAppointment(exhibitor)))
                && (isVisited() || isNote() || isPhoto() || isAppointment())
                ) {
            return false;
        }

        // An empty or null query gives an empty array, so the word check below is skipped;
        // otherwise every word must match.
        String[] queries = getQueries();

        if (queries != null && queries.length > 0 && !exhibitor.matchesAll(queries)) {
            return false;
        }

        return true;
    }

    /**
     * The section becomes the country display name, or "" when the ISO code is empty or unknown.
     * ADD copies from an earlier hall or special sort are removed. Other non-exhibitor entries
     * stay, with their sections unchanged.
     */
    public static void sortByCountry(List<IListContent> exhibitors) {
        if (exhibitors == null || exhibitors.isEmpty()) {
            return;
        }

        for (Iterator<IListContent> iterator = exhibitors.iterator(); iterator.hasNext(); ) {
            IListContent listContent = iterator.next();
            if (listContent instanceof IExhibitor) {
                String iso = ((IExhibitor) listContent).getCountryISO3();
                String display = null;
                if (!TextUtils.isEmpty(iso)) {
                    display = DataModelManager.getCountryDisplayName(iso);
                }
                listContent.setSection(display != null ? display : "");
            } else if (CONTENT_TYPE_ADD.equals(listContent.getContentType())) {
                iterator.remove();
            }
        }

        // Without a section order the list sorts by normalized section text, then by sort string.
        sortBySection(exhibitors, null);
    }

    /**
     * Orders by sort string first, then clears every section, so the list shows as one unsectioned
     * run. Null entries and ADD copies are removed after sorting.
     */
    public static void sortByName(List<IListContent> exhibitors) {
        if (exhibitors == null || exhibitors.isEmpty()) {
            return;
        }

        // Sort by full name
        sortBySort(exhibitors);

        // Clear sections and drop additional entries
        for (Iterator<IListContent> iterator = exhibitors.iterator(); iterator.hasNext(); ) {
            IListContent listContent = iterator.next();
            if (listContent != null && !CONTENT_TYPE_ADD.equals(listContent.getContentType())) {
                listContent.setSection(null);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Returns a new list and leaves the input untouched; null or empty input gives null. Entries
     * that are not exhibitors are dropped.
     */
    public static List<IListContent> sortBySpecial(List<IListContent> exhibitors, final LinkedHashMap<String, Special> specialsMap) {
        if (exhibitors == null || exhibitors.isEmpty()) {
            return null;
        }

        List<IListContent> sorted = new ArrayList<IListContent>();

        // Expand exhibitors
        for (IListContent listContent : exhibitors) {
            if (listContent instanceof IExhibitor) {
                List<String> specials = ((IExhibitor) listContent).getSpecials();
                // Each special ID gives one ADD copy under that special's title, so an exhibitor
                // in two specials shows twice. IDs not in the map fall under " ". Exhibitors with
                // no specials, or any exhibitor when specialsMap is null, go under " " as
                // themselves.
                if (specials != null && specials.size() > 0 && specialsMap != null) {
                    for (String id : specials) {
                        IListContent item = new SpecialListContent(listContent, CONTENT_TYPE_ADD);
                        Special special = specialsMap.get(id);
                        item.setSection(special != null ? special.getDisplayTitle() : " ");
                        sorted.add(item);
                    }
                } else {
                    listContent.setSection(" ");
                    sorted.add(listContent);
                }
            }
        }

        sortBySection(sorted, null);

        return sorted;
    }

    /**
     * Sorts in place. With no location, each extra hall of an exhibitor adds an ADD copy in that
     * hall's section. Example: halls [A, B] keeps the entry under A and adds a copy under B. With
     * location B, the entry moves to B and no copy is made.
     */
    public static void sortByHall(List<IListContent> exhibitors, String location, List<String> hallList, Context context) {
        if (exhibitors == null || exhibitors.isEmpty()) {
            return;
        }

        // A selected location suppresses copies: only the first hall, or the selected hall, sets
        // the section.
        boolean hasPriority = location != null;
        // Copies are collected here and added after the loop, because adding to the list while its
        // iterator runs would throw ConcurrentModificationException.
        Collection<IListContent> allHalls = new ArrayList<IListContent>();

        // Set sections
        for (Iterator<IListContent> iterator = exhibitors.iterator(); iterator.hasNext(); ) {
            IListContent listContent = iterator.next();
            if (listContent instanceof IExhibitor) {
                List<String> halls = ((IExhibitor) listContent).getHalls();
                if (halls != null && halls.size() > 0) {
                    for (int i = 0; i < halls.size(); i++) {
                        // Raw hall names are mapped to hall IDs, so sections and the location
                        // comparison both use IDs.
                        String hall = HallMapper.getHallId(context, halls.get(i));
                        if (i == 0 || (location != null && location.equals(hall))) {
                            listContent.setSection(hall);
                        } else if (!hasPriority) {
                            IListContent item = new SpecialListContent(listContent, CONTENT_TYPE_ADD);
                            item.setSection(hall);
                            allHalls.add(item);
                        }
                    }
                } else {
                    // Exhibitors without halls get the "." section.
                    listContent.setSection(".");
                }
            } else if (CONTENT_TYPE_ADD.equals(listContent.getContentType())) {
                iterator.remove();
            }
        }

        // Expand exhibitors
        exhibitors.addAll(allHalls);

        // Sort by section
        sortBySection(exhibitors, hallList);
    }

    /**
     * Sorts in place. Nulls come first, and ties fall through the keys in the order listed below.
     */
    public static void sortBySection(final List<? extends IListContent> contentList, final List<String> sections) {
        final boolean useOrder = sections != null;
        if (contentList == null || contentList.isEmpty()) {
            return;
        }
        Collections.sort(contentList, new Comparator<IListContent>() {
            @Override
            public int compare(IListContent aItem, IListContent bItem) {
                int result = 0;
                if (aItem == bItem) {
                    return 0;
                } else if (aItem == null) {
                    return -1;
                } else if (bItem == null) {
                    return 1;
                }

                int aIndex;
                int bIndex;

                // With a section order, entries sort by each section's position in that list.
                // Unlisted sections get Integer.MAX_VALUE, so they sort after every listed one.
                // Example: order ["1","2"] puts "1" before "3". Ties are broken by display
                // subtitle.
                if (useOrder) {
                    aIndex = sections.indexOf(aItem.getSection());
                    if (aIndex < 0) {
                        aIndex = Integer.MAX_VALUE;
                    }
                    bIndex = sections.indexOf(bItem.getSection());
                    if (bIndex < 0) {
                        bIndex = Integer.MAX_VALUE;
                    }
                    result = SortUtils.compareInt(aIndex, bIndex);

                    if (result == 0) {
                        result = SortUtils.compareText(aItem.getDisplaySubTitle(), bItem.getDisplaySubTitle());
                    }
                }

                // Without an order, or on a tie, entries compare by normalized section text and
                // then by sort string.
                if (result == 0) {
                    result = SortUtils.compareTextNormalized(aItem.getSection(), bItem.getSection());
                }

                if (result == 0) {
                    result = SortUtils.compareTextNormalized(aItem.getSortString(), bItem.getSortString());
                }
                return result;
            }
        });
    }

    /**
     * Sorts in place by normalized sort string and leaves sections as they are. A null element
     * sorts before a non-null one.
     */
    public static void sortBySort(List<IListContent> exhibitorList) {
        Collections.sort(exhibitorList, new Comparator<IListContent>() {
            @Override
            public int compare(IListContent objA, IListContent objB) {
                if (objA == null) {
                    return -1;
                } else if (objB == null) {
                    return 1;
                }
                return SortUtils.compareTextNormalized(objA.getSortString(), objB.getSortString());
            }
        });
    }

    /**
     * Dispatches on the offline sort order. It returns false and leaves the list untouched for any
     * other value, such as relevance.
     */
    public boolean sortOffline(List<IListContent> unsortedExhibitorList, List<String> hallList, Context context) {
        if (SORT_BY_NAME.equals(offlineSortOrder)) {
            sortByName(unsortedExhibitorList);
            return true;
        } else if (SORT_BY_LOCATION.equals(offlineSortOrder)) {
            sortByHall(unsortedExhibitorList, location, hallList, context);
            return true;
        } else if (SORT_BY_COUNTRY.equals(offlineSortOrder)) {
            sortByCountry(unsortedExhibitorList);
            return true;
        }
        return false;
    }

    public String getOnlineSortOrder() {
        return onlineSortOrder;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        if (!TextUtils.equals(location, this.location)) {
            this.location = location;
            setModified(true);
        }
    }

    public String getCountryISO3() {
        return countryISO3;
    }

    public void setCountryISO3(String countryISO3) {
        if (!TextUtils.equals(countryISO3, this.countryISO3)) {
            this.countryISO3 = countryISO3;
            setModified(true);
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        if (!TextUtils.equals(categoryId, this.categoryId)) {
            this.categoryId = categoryId;
            setModified(true);
        }
    }

    public Boolean getNovelty() {
        return novelty;
    }

    public void setNovelty(Boolean novelty, HashSet<String> productIds, String display) {
        if (this.novelty != novelty) {
            this.novelty = novelty;
            noveltyDisplay = novelty ? display : null;
            this.productIds = productIds;
            setModified(true);
        }
    }

    public Boolean getPressRelease() {
        return pressRelease;
    }

    public void setPressRelease(Boolean pressRelease, String display) {
        if (this.pressRelease != pressRelease) {
            this.pressRelease = pressRelease;
            pressReleaseDisplay = pressRelease ? display : null;
            setModified(true);
        }
    }

    public boolean queryEquals(String other) {
        return TextUtils.equals(this.query, other);
    }

    public boolean isSortByName(int searchMode) {
        return SORT_BY_NAME.equals(getSortOrder(searchMode));
    }

    public boolean isSortByLocation(int searchMode) {
        return SORT_BY_LOCATION.equals(getSortOrder(searchMode));
    }

    public String getSortOrder(int searchMode) {
        if ((searchMode & SEARCH_MODE_OFFLINE) > 0) {
            return offlineSortOrder;
        } else {
            return onlineSortOrder;
        }
    }

    /**
     * An order not valid for the mode is ignored silently; modified is raised only when the stored
     * order actually changes.
     */
    public void setSortOrder(String sortOrder, int searchMode) {
        if (isValidSortOrder(sortOrder, searchMode)) {
            if ((searchMode & SEARCH_MODE_OFFLINE) > 0) {
                if (!TextUtils.equals(offlineSortOrder, sortOrder)) {
                    offlineSortOrder = sortOrder;
                    setModified(true);
                }
            } else {
                if (!TextUtils.equals(onlineSortOrder, sortOrder)) {
                    onlineSortOrder = sortOrder;
                    setModified(true);
                }
            }
        }
    }

    /**
     * Offline accepts name, country and location. Online accepts name and relevance. Empty or null
     * is rejected for both.
     */
    public boolean isValidSortOrder(String sortOrder, int searchMode) {
        if (TextUtils.isEmpty(sortOrder)) {
            return false;
        }
        if ((searchMode & SEARCH_MODE_OFFLINE) > 0) {
            return SORT_BY_NAME.equals(sortOrder) || SORT_BY_COUNTRY.equals(sortOrder) || SORT_BY_LOCATION.equals(sortOrder);
        } else {
            return SORT_BY_NAME.equals(sortOrder) || SORT_BY_RELEVANCE.equals(sortOrder);
        }
    }

    /**
     * Paging does not count as a filter change, so modified is left as it is; the cached result
     * list is dropped. Position 0 also resets the total.
     */
    public void setResultsPosition(int position) {
        mFilteredList = null;
        resultsPosition = position;
        if (position == 0) {
            resultsTotal = 0;
        }
    }

    public int getResultsPosition() {
        return resultsPosition;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setResultsTotal(int total) {
        resultsTotal = total;
    }

    public int getResultsTotal() {
        return resultsTotal;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Offset of the next page to request: 0 on the first page, otherwise the position plus the
     * page size. Example: position 40 with the default 40 gives 80.
     */
    public int getStart() {
        return resultsPosition > 0 ? resultsPosition + maxResults : 0;
    }

    public void setCategoryDisplay(String categoryDisplay) {
        this.categoryDisplay = categoryDisplay;
    }

    public String getCategoryDisplay() {
        return categoryDisplay;
    }

    public void setLocationDisplay(String locationDisplay) {
        this.locationDisplay = locationDisplay;
    }

    public String getLocationDisplay() {
        return locationDisplay;
    }

    public void setCountryDisplay(String countryDisplay) {
        this.countryDisplay = countryDisplay;
    }

    public String getCountryDisplay() {
        return countryDisplay;
    }

    /**
     * Unlike the other criterion setters, this one raises modified even when the value is
     * unchanged.
     */
    public void setSpecialId(String specialId) {
        this.specialId = specialId;
        setModified(true);
    }

    public String getSpecialId() {
        return specialId;
    }

    public String getSpecialDisplay() {
        return specialDisplay;
    }

    public void setSpecialDisplay(String specialDisplay) {
        this.specialDisplay = specialDisplay;
    }

    /**
     * Changing the current fair does not raise modified.
     */
    public void setCurrentFairId(String currentFairId) {
        this.currentFairId = currentFairId;
    }

    public HashMap<String, ParallelFairFilterModel> getParallelFairs() {
        return parallelFairs;
    }

    /**
     * Replaces any entry with the same ID and does not raise modified. The map is created on first
     * use.
     */
    public void addParallelFair(ParallelFairFilterModel parallelFair) {
        if (parallelFairs == null) {
            parallelFairs = new HashMap<String, ParallelFairFilterModel>();
        }
        parallelFairs.put(parallelFair.getId(), parallelFair);
    }

    public boolean isNovelty() {
        return novelty != null ? novelty : false;
    }

    public boolean isPressRelease() {
        return pressRelease != null ? pressRelease : false;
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

    /**
     * Selecting the active category again clears it. The label is stored only while an ID stays
     * selected. Example: active "c1" toggled with "c1" leaves both ID and label null. The same
     * pattern is used for country, location and special.
     */
    public void toggleCategory(String categoryId, String display) {
        if (!TextUtils.isEmpty(categoryId) && categoryId.equals(this.categoryId)) {
            categoryId = null;
        }
        setCategoryId(categoryId);
        this.categoryDisplay = TextUtils.isEmpty(categoryId) ? null : display;
    }

    public void toggleCountry(String countryISO3, String display) {
        if (!TextUtils.isEmpty(countryISO3) && countryISO3.equals(this.countryISO3)) {
            countryISO3 = null;
        }
        setCountryISO3(countryISO3);
        this.countryDisplay = TextUtils.isEmpty(countryISO3) ? null : display;
    }

    public void toggleLocation(String location, String display) {
        if (!TextUtils.isEmpty(location) && location.equals(this.location)) {
            location = null;
        }
        setLocation(location);
        this.locationDisplay = TextUtils.isEmpty(location) ? null : display;
    }

    public void toggleSpecial(String id, String display) {
        if (!TextUtils.isEmpty(id) && id.equals(this.specialId)) {
            id = null;
        }
        setSpecialId(id);
        this.specialDisplay = TextUtils.isEmpty(id) ? null : display;
    }

    /**
     * A known fair has its active state flipped. An unknown ID is added as active under the given
     * name. Either way modified is raised.
     */
    public void toggleParallelFair(String id, String name) {
        if (parallelFairs == null) {
            parallelFairs = new HashMap<String, ParallelFairFilterModel>();
        }
        if (parallelFairs.containsKey(id)) {
            ParallelFairFilterModel parallelFair = parallelFairs.get(id);
            if (parallelFair != null) {
                parallelFair.setActive(!parallelFair.isActive());
                parallelFairs.put(id, parallelFair);
            }
        } else {
            ParallelFairFilterModel parallelFair = new ParallelFairFilterModel(id, name, true);
            parallelFairs.put(id, parallelFair);
        }
        setModified(true);
    }

    public void setVisited(Boolean visited, String display) {
        if (this.visited != visited) {
            this.visited = visited;
            visitedDisplay = visited ? display : null;
            setModified(true);
        }
    }

    public void setNote(Boolean note, String display) {
        if (this.note != note) {
            this.note = note;
            noteDisplay = note ? display : null;
            setModified(true);
        }
    }

    public void setPhoto(Boolean photo, String display) {
        if (this.photo != photo) {
            this.photo = photo;
            photoDisplay = photo ? display : null;
            setModified(true);
        }
    }

    public void setAppointment(Boolean appointment, String display) {
        if (this.appointment != appointment) {
            this.appointment = appointment;
            appointmentDisplay = appointment ? display : null;
            setModified(true);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isEmpty() {
        return novelty == null &&
                pressRelease == null &&
                TextUtils.isEmpty(query) &&
                TextUtils.isEmpty(location) &&
                TextUtils.isEmpty(categoryId) &&
                TextUtils.isEmpty(countryISO3) &&
                TextUtils.isEmpty(specialId) &&
                (parallelFairs == null || parallelFairs.size() == 0) &&
                visited == null && note == null && photo == null && appointment == null;
    }

    /**
     * True only when a category is the one criterion set and the query is empty. Other flags must
     * be null, and no parallel fairs may be present.
     */
    public boolean isOnlyCategory() {
        return novelty == null &&
                pressRelease == null &&
                TextUtils.isEmpty(location) &&
                TextUtils.isEmpty(countryISO3) &&
                TextUtils.isEmpty(specialId) &&
                (parallelFairs == null || parallelFairs.size() == 0) &&
                TextUtils.isEmpty(query) &&
                !TextUtils.isEmpty(categoryId) &&
                visited == null && note == null && photo == null && appointment == null;
    }

    /**
     * Splits the trimmed query once and caches the array until setQuery changes the query.
     */
    public String[] getQueries() {
        if (queries == null) {
            if (!TextUtils.isEmpty(query)) {
                queries = SortUtils.splitWords(query.trim());
            } else {
                queries = new String[0];
            }
        }
        return queries;
    }

    @Override
    public int compare(Exhibitor lhs, Exhibitor rhs) {

        return 0;
    }

    public static void sortHalls(List<String> halls) {
        Collections.sort(halls, ExhibitorFilter::compareHallName);
    }

    /**
     * Nulls sort first. Names compare as numbers through SortUtils, falling back to normalized
     * text on a tie.
     */
    public static int compareHallName(String lhs, String rhs) {
        if (lhs == rhs) {
            return 0;
        } else if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }
        int result = SortUtils.compareTextAsNumber(lhs, rhs);
        if (result == 0) {
            result = SortUtils.compareTextNormalized(lhs, rhs);
        }
        return result;
    }

    /**
     * Joins the labels of active criteria with ", " in a fixed order: novelty, press release,
     * category, hall, country, special. Example: novelty "New" plus country "Germany" gives "New,
     * Germany". Returns null when none is active. Favorite flags and parallel fairs are not
     * included.
     */
    public String getFilteredDisplay() {
        List<String> list = new ArrayList<String>();

        if (isNovelty() && noveltyDisplay != null) {
            list.add(noveltyDisplay);
        }

        if (isPressRelease() && pressReleaseDisplay != null) {
            list.add(pressReleaseDisplay);
        }

        if (!TextUtils.isEmpty(categoryId) && categoryDisplay != null) {
            list.add(categoryDisplay);
        }

        if (!TextUtils.isEmpty(location) && locationDisplay != null) {
            list.add(locationDisplay);
        }

        if (!TextUtils.isEmpty(countryISO3) && countryDisplay != null) {
            list.add(countryDisplay);
        }

        if (!TextUtils.isEmpty(specialId) && specialDisplay != null) {
            list.add(specialDisplay);
        }

        if (!list.isEmpty()) {
            return TextUtils.join(", ", list);
        }

        return null;
    }

    /**
     * Builds one FilterItem per active criterion that has a label, each kind with its own fixed
     * integer arguments.
     */
    public List<FilterItem> getSelectedFilterItems(DataModelManager dataModelManager) {
        List<FilterItem> list = new ArrayList<FilterItem>();

        if (isNovelty() && noveltyDisplay != null) {
            list.add(new FilterItem(noveltyDisplay, 2, 1, noveltyDisplay));
        }

        if (isPressRelease() && pressReleaseDisplay != null) {
            list.add(new FilterItem(pressReleaseDisplay, 2, 6, pressReleaseDisplay));
        }

        if (!TextUtils.isEmpty(categoryId) && categoryDisplay != null) {
            // A selected category, hall, country or special that the data model no longer knows,
            // or any of them when dataModelManager is null, is cleared here with its label instead
            // of listed. This does not raise modified.
            if (dataModelManager != null && dataModelManager.getCategory(categoryId) != null) {
                list.add(new FilterItem(categoryDisplay, 2, 2, categoryId));
            } else {
                categoryId = null;
                categoryDisplay = null;
            }
        }

        if (!TextUtils.isEmpty(location) && locationDisplay != null) {
            HashSet<String> halls = dataModelManager == null ? null : dataModelManager.getExhibitorHallList(true);
            if (halls != null && halls.contains(location)) {
                list.add(new FilterItem(locationDisplay, 2, 3, location));
            } else {
                location = null;
                locationDisplay = null;
            }
        }

        if (!TextUtils.isEmpty(countryISO3) && countryDisplay != null) {
            LinkedHashMap<String, String> countries = dataModelManager == null ? null : dataModelManager.getExhibitorCountryList(true);
            if (countries != null && countries.containsKey(countryISO3)) {
                list.add(new FilterItem(countryDisplay, 2, 4, countryISO3));
            } else {
                countryISO3 = null;
                countryDisplay = null;
            }
        }

        if (!TextUtils.isEmpty(specialId) && specialDisplay != null) {
            LinkedHashMap<String, Special> specials = dataModelManager == null ? null : dataModelManager.getSpecials();
            if (specials != null && specials.containsKey(specialId)) {
                list.add(new FilterItem(specialDisplay, 2, 5, specialId));
            } else {
                specialId = null;
                specialDisplay = null;
            }
        }

        // Lists active parallel fairs except the one whose isActiveFair is true.
        if (parallelFairs != null && parallelFairs.size() > 0) {
            for (Map.Entry<String, ParallelFairFilterModel> entry : parallelFairs.entrySet()) {
                ParallelFairFilterModel parallelFair = entry.getValue();
                if (parallelFair != null && parallelFair.isActive() && !parallelFair.isActiveFair()) {
                    list.add(new FilterItem(parallelFair.getName(), 2, 9, entry.getKey()));
                }
            }
        }

        // Favorite flags are listed only when their label is non-empty, and the label also serves
        // as the item's value.
        if (isVisited() && !TextUtils.isEmpty(visitedDisplay)) {
            list.add(new FilterItem(visitedDisplay, 2, 16, visitedDisplay));
        }

        if (isNote() && !TextUtils.isEmpty(noteDisplay)) {
            list.add(new FilterItem(noteDisplay, 2, 17, noteDisplay));
        }

        if (isPhoto() && !TextUtils.isEmpty(photoDisplay)) {
            list.add(new FilterItem(photoDisplay, 2, 18, photoDisplay));
        }

        if (isAppointment() && !TextUtils.isEmpty(appointmentDisplay)) {
            list.add(new FilterItem(appointmentDisplay, 2, 19, appointmentDisplay));
        }

        return list;
    }
}

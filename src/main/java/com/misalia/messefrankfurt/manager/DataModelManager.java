/*
 * Loads fair data such as exhibitors, categories, specials, sessions, events, products and
 * downloads from the app's DatabaseManager, and keeps most of it in fields after the first access.
 * It also builds derived views from that data: a category tree, country and hall lists, sorted day
 * lists and per-exhibitor download groups. List filters are restored from JSON files through
 * DataSyncManager, or created when none is stored, and the store methods write them back under the
 * same file names. The active parallel-fair entries of the exhibitor filter narrow which specials,
 * halls and countries are offered. Loaded fields are reused on later calls: forceUpdate flags
 * recompute the country and hall lists, the setters replace filters, and getProducts replaces the
 * product map on every call.
 */
package com.misalia.messefrankfurt.manager;

import android.text.TextUtils;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.EventProgram;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.JobOffersFilter;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.MyDownloadListModel;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.Outlet;
import com.misalia.messefrankfurt.model.ParallelFairFilterModel;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.model.SpeakerSession;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.model.WatchListEventFilter;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;
import com.misalia.messefrankfurt.model.WatchListFilter;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataModelManager {

    /**
     * Static, so it is built once and shared by every instance; keys are uppercase three-letter
     * country codes and values are Locales that carry only a country.
     */
    private static HashMap<String, Locale> mAllCountriesMap;

    /**
     * Built lazily from Locale.getISOCountries(). For the two-letter code "DE", a Locale("", "DE")
     * is created, and its getISO3Country() value "DEU" becomes the key, so lookups must use
     * three-letter uppercase codes.
     */
    public static HashMap<String, Locale> getAllCountriesMap() {
        if (mAllCountriesMap == null) {
            String[] isoCountryCodes = Locale.getISOCountries();
            mAllCountriesMap = new HashMap<>(isoCountryCodes.length);
            for (String countryCode : isoCountryCodes) {
                // The empty language keeps the Locale a pure country Locale, so
                // getDisplayCountry() yields only the country name.
                Locale locale = new Locale("", countryCode);
                mAllCountriesMap.put(locale.getISO3Country().toUpperCase(), locale);
            }
        }
        return mAllCountriesMap;
    }

    /**
     * Returns null for a code not in the map, including lowercase input such as "deu", since keys
     * are stored uppercase. The name is localised in the device's default locale at the time of
     * the call.
     */
    public static String getCountryDisplayName(String countryIso3) {
        Locale locale = getAllCountriesMap().get(countryIso3);
        return locale != null ? locale.getDisplayCountry() : null;
    }

    /**
     * Keyed by category id, in the order the database query returned them; getCategoryRoot builds
     * its tree from these values.
     */
    private LinkedHashMap<String, Category> mCategories;
    /**
     * Synthetic root built once by getCategoryRoot; it is never stored in mCategories.
     */
    private Category mCategoryRoot;

    /**
     * Keyed by exhibitor id, which getExhibitorById and getExhibitorList(List, boolean) use for
     * lookups.
     */
    private LinkedHashMap<String, Exhibitor> mExhibitors;
    private LinkedHashMap<String, Special> mSpecials;
    /**
     * Maps three-letter country codes to display names, in first-seen order.
     */
    private LinkedHashMap<String, String> mCountryList;
    /**
     * Keyed by hall id and filled one hall at a time by getBooths; mHallOutlets works the same way
     * for getOutlets.
     */
    private HashMap<String, List<Booth>> mHallBooths;
    private HashMap<String, List<Outlet>> mHallOutlets;
    private LinkedHashMap<String, MyDownload> mMyDownloads;
    /**
     * Built once from the values of mExhibitors, so it holds the same Exhibitor objects as the
     * map.
     */
    private List<Exhibitor> mExhibitorList;
    private List<INews> mExhibitorJobOffers;
    private List<INews> mExhibitorNews;
    /**
     * Holds only the products fetched by the most recent getProducts call, not an accumulated set.
     */
    private LinkedHashMap<String, Product> mProducts;
    private HashSet<String> mNoveltyProductIds;
    private LinkedHashMap<String, Session> mSessions;
    private LinkedHashMap<String, SessionContact> mSessionContacts;
    private LinkedHashMap<String, Event> mEvents;
    private List<EventProgram> mEventProgramList;
    private HallData mHallData;
    private WatchListFilter mWatchListFilter;
    private ExhibitorFilter mExhibitorFilter;
    private EventFilter mEventFilter;
    private WatchListExhibitorFilter mExhibitorWatchListFilter;
    private WatchListEventFilter mEventWatchListFilter;
    private SessionFilter mSessionFilter;
    private SessionContactFilter mSessionContactFilter;
    private NewsFilter mNewsFilter;
    private JobOffersFilter mJobOffersFilter;
    /**
     * Cached by getEventsExhibitionKey, holding an empty string when no exhibition was loaded.
     */
    private String mEventsExhibitionKey;
    private final MesseFrankfurtApp mApp;
    private AudioGuide.AudioGuideList mAudioGuide;
    private Exhibition mExhibition;
    private HashSet<String> mExhibitorHallList;


    public DataModelManager(MesseFrankfurtApp app) {
        mApp = app;
    }

    public void clear() {

    }

    /**
     * Queries the database once and keeps the map. If no DatabaseManager is available, it returns
     * null and leaves the field unset, so the next call tries again.
     */
    public LinkedHashMap<String, Exhibitor> getExhibitors() {
        if (mExhibitors == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mExhibitors = dbSyncManager.selectAllExhibitorsFast();
            }
        }

        return mExhibitors;
    }

    /**
     * With forceDbLookup false, the cached map is used first, which may trigger the initial full
     * load. On a miss, or when forced, a single-row database query runs. The result is not put
     * into the cached map.
     */
    public Exhibitor getExhibitorById(String exhibitorId, boolean forceDbLookup) {
        Exhibitor result = null;
        LinkedHashMap<String, Exhibitor> exhibitorMap;

        // check if list of exhibitors are already loaded
        if (!forceDbLookup
                && (exhibitorMap = getExhibitors()) != null
                && exhibitorMap.size() > 0) {
            result = exhibitorMap.get(exhibitorId);
        }

        if (result == null) {
            // if exhibitors list is not loaded or exhibitor not found, then
            // query database for the exhibitor.
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                result = dbSyncManager.getExhibitor(exhibitorId);
            }
        }

        return result;
    }

    /**
     * Relies on getSessions returning a non-null map.
     */
    public Session getSession(String sessionId) {
        return getSessions().get(sessionId);
    }

    /**
     * Scans every loaded session and each of its contact references. A session is added once per
     * matching reference, so a session that lists the same contact twice appears twice. A null or
     * empty id gives an empty list.
     */
    public List<SpeakerSession> getSessionsByContactId(String sessionContactId) {
        LinkedHashMap<String, Session> sessions = getSessions();
        List<SpeakerSession> result = new ArrayList<>();
        if (sessions != null && !TextUtils.isEmpty(sessionContactId)) {

            for (Session session : sessions.values()) {
                if (session.getContacts() != null) {
                    for (Session.SessionContactRef contactRef : session.getContacts()) {
                        if (sessionContactId.equals(contactRef.getSessionContactId())) {
                            result.add(new SpeakerSession(session));
                        }
                    }
                }
            }
        }
        return result;
    }

    public SessionContact getSessionContactById(String sessionContactId) {
        return getSessionContacts().get(sessionContactId);
    }

    /**
     * Keeps the order of the given ids and skips null ids and ids missing from the cached map. An
     * empty or null input gives an empty list.
     */
    public List<IListContent> getExhibitorList(List<String> list, boolean parallel) {
        List<IListContent> result = new ArrayList<>();
        if (list != null) {
            LinkedHashMap<String, Exhibitor> map = getExhibitors();
            for (String id : list) {
                Exhibitor exhibitor = id != null ? map.get(id) : null;
                if (exhibitor != null) {
                    if (parallel) {
                        // The section is cleared on the cached Exhibitor itself, so every other
                        // list holding the same object also sees the null section.
                        exhibitor.setSection(null);
                    }
                    result.add(exhibitor);
                }
            }
        }
        return result;
    }

    /**
     * The list is a one-time copy of the map's values and is not rebuilt later, even if
     * getExhibitors would return different data.
     */
    public List<Exhibitor> getAllExhibitors() {
        if (mExhibitorList == null) {
            LinkedHashMap<String, Exhibitor> map = getExhibitors();
            mExhibitorList = new ArrayList<>(map.values());
        }
        return mExhibitorList;
    }

    /**
     * Writes the query into the shared exhibitor filter. A later storeExhibitorFilter persists
     * that query, and the hall and country lists read the same filter instance.
     */
    public List<Exhibitor> getExhibitorList(String filterText, FavoriteManager favoriteManager) {
        ExhibitorFilter exhibitorFilter = getExhibitorFilter();
        exhibitorFilter.setQuery(filterText);
        List<Exhibitor> inputList = getAllExhibitors();
        return exhibitorFilter.getFilteredList(inputList, favoriteManager);
    }

    /**
     * Job offers and exhibitor news (getExhibitorNews) come from the same database query and
     * differ only in the type key passed: "jobOffer" here, "pressRelease" there.
     */
    public List<INews> getExhibitorJobOffers() {
        if (mExhibitorJobOffers == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mExhibitorJobOffers = dbSyncManager
                        .selectExhibitorDownloads("jobOffer");
            }
        }
        return mExhibitorJobOffers;
    }

    /**
     * Each call replaces mProducts with the products for the given ids only. Without a
     * DatabaseManager, it returns an immutable empty list and leaves mProducts untouched.
     */
    public List<Product> getProducts(List<String> productIds) {
        DatabaseManager dbSyncManager = getDatabaseManager();
        if (dbSyncManager != null) {
            mProducts = dbSyncManager.selectProducts(productIds);
            return new ArrayList<>(mProducts.values());
        }

        return Collections.emptyList();
    }

    /**
     * A miss fetches just this id, which replaces the whole product map. For example, after
     * getProducts of "a" and "b", getProduct("c") leaves only "c" cached, so a following
     * getProduct("a") queries the database again.
     */
    public Product getProduct(String productId) {
        if (mProducts == null || !mProducts.containsKey(productId)) {
            List<String> products = new ArrayList<>();
            products.add(productId);
            getProducts(products);
        }

        return mProducts.get(productId);
    }

    /**
     * Loaded once through the app's database manager directly, not through the null-checked
     * getDatabaseManager.
     */
    public HashSet<String> getNoveltyProductIds() {
        if (mNoveltyProductIds == null) {
            mNoveltyProductIds =
                    mApp.getDatabaseManager().selectNoveltyProductIds();
        }
        return mNoveltyProductIds;
    }

    /**
     * Loaded once; returns null while no DatabaseManager is available, and the next call retries.
     */
    public LinkedHashMap<String, Category> getCategories() {
        if (mCategories == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mCategories = dbSyncManager.selectAllCategories();
            }
        }

        return mCategories;
    }

    /**
     * Loaded once and shared: getRelevantSpecials may return this same map instance.
     */
    public LinkedHashMap<String, Special> getSpecials() {
        if (mSpecials == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mSpecials = dbSyncManager.selectAllSpecials();
            }
        }
        return mSpecials;
    }

    /**
     * Narrows the specials using the main exhibitor filter.
     */
    public LinkedHashMap<String, Special> getRelevantSpecials() {
        return getRelevantSpecials(getExhibitorFilter());
    }

    /**
     * Same selection as getRelevantSpecials(), but driven by the watchlist exhibitor filter's
     * parallel fairs and special id.
     */
    public LinkedHashMap<String, Special> getRelevantWatchlistSpecials() {
        return getRelevantSpecials(getExhibitorWatchlistFilter());
    }

    /**
     * Picks specials whose fair id belongs to an active parallel fair of the given filter, or
     * whose key is the filter's selected special id. When nothing qualifies, the full specials map
     * is returned instead, so callers never get an empty result while specials exist.
     */
    private LinkedHashMap<String, Special> getRelevantSpecials(ExhibitorFilter exhibitorFilter) {
        LinkedHashMap<String, Special> result = new LinkedHashMap<>();

        HashMap<String,ParallelFairFilterModel> parallelFairFilterMap
                = exhibitorFilter.getParallelFairs();

        for (Map.Entry<String, Special> entry : getSpecials().entrySet()) {
            String specialFairId = entry.getValue().getFairId();

            // Specials without a fair id are never selected here; they only reach the caller
            // through the fallback at the end.
            if (!TextUtils.isEmpty(specialFairId)) {
                if (parallelFairFilterMap != null && parallelFairFilterMap.size() > 0) {
                    for (ParallelFairFilterModel parallelFairFilterModel :
                            parallelFairFilterMap.values()) {

                        // Because && binds tighter than ||, a special matches when its key equals
                        // the filter's special id, or when an active parallel fair has the same id
                        // ignoring case, e.g. fair id "FAIR1" against parallel fair "fair1". The
                        // key check runs only inside this loop, so it applies only when parallel
                        // fairs exist.
                        if (!TextUtils.isEmpty(entry.getKey())
                                && entry.getKey().equals(exhibitorFilter.getSpecialId())
                                || (parallelFairFilterModel.isActive()
                                && !TextUtils.isEmpty(parallelFairFilterModel.getId())
                                && specialFairId.toLowerCase().equals(parallelFairFilterModel.getId().toLowerCase()))) {
                            result.put(entry.getKey(), entry.getValue());
                            // Stops at the first matching parallel fair, so each special is put
                            // once.
                            break;
                        }
                    }
                } else {
                    // With no parallel fairs configured, every special that has a fair id is kept.
                    result.put(entry.getKey(), entry.getValue());
                }

            }
        }

        if (result.isEmpty()) {
            // This returns the cached specials map itself, not a copy, so changes a caller makes
            // to it alter the shared cache.
            return getSpecials();
        }

        return result;
    }

    /**
     * A null or empty id yields the synthetic root, so callers can walk the tree from the top with
     * the same method.
     */
    public Category getCategory(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) {
            return getCategoryRoot();
        }
        LinkedHashMap<String, Category> categories = getCategories();
        return categories != null ? categories.get(categoryId) : null;
    }

    /**
     * Builds the root once. Top-level categories are those with an empty parent id, and each is
     * attached in the map's order. Deeper levels are not linked here.
     */
    public Category getCategoryRoot() {

        if (mCategoryRoot == null) {
            LinkedHashMap<String, Category> categories = getCategories();
            // Null ids and 0L mark the root as a node that no database category can match.
            mCategoryRoot = new Category(null, null, null, 0L);

            for (Category category : categories.values()) {
                if (TextUtils.isEmpty(category.getParentId())) {
                    mCategoryRoot.addChild(category);
                }
            }
        }

        return mCategoryRoot;
    }

    /**
     * Recomputes only when nothing is cached or forceUpdate is true, so a change to the
     * parallel-fair filter needs forceUpdate to show up.
     */
    public LinkedHashMap<String, String> getExhibitorCountryList(boolean forceUpdate) {
        if (mCountryList == null || forceUpdate) {
            mCountryList = getExhibitorCountryList(getExhibitors().values());
        }
        return mCountryList;
    }

    /**
     * Cached like the country list; pass forceUpdate after the exhibitor filter's parallel fairs
     * change.
     */
    public HashSet<String> getExhibitorHallList(boolean forceUpdate) {
        if (mExhibitorHallList == null || forceUpdate) {
            mExhibitorHallList = getExhibitorHallList(getExhibitors().values());
        }
        return mExhibitorHallList;
    }

    /**
     * Returns the union of hall ids from the given exhibitors, narrowed by the exhibitor filter's
     * parallel fairs. A null collection gives an empty set. The HashSet gives no order and drops
     * duplicate halls.
     */
    public HashSet<String> getExhibitorHallList(Collection<Exhibitor> exhibitorList) {
        HashSet<String> hallSet = new HashSet<>();
        if (exhibitorList != null) {
            HashMap<String, ParallelFairFilterModel> parallelFairFilterMap
                    = getExhibitorFilter().getParallelFairs();

            // No parallel fairs configured: every exhibitor's halls count.
            if (parallelFairFilterMap == null || parallelFairFilterMap.isEmpty()) {
                for (Exhibitor exhibitor : exhibitorList) {
                    List<String> oHallList = exhibitor.getHalls();
                    if (oHallList != null && oHallList.size() > 0) {
                        hallSet.addAll(oHallList);
                    }
                }
            } else {
                // Each active parallel fair adds the halls of exhibitors whose fair id starts with
                // that fair's id. For example, fair id "abc" matches exhibitor fair id "abc-2". An
                // empty fair id matches every exhibitor. When every entry is inactive, the set
                // stays empty.
                for (ParallelFairFilterModel parallelFairFilterModel :
                        parallelFairFilterMap.values()) {
                    if (parallelFairFilterModel.isActive()) {
                        String parallelFairId = parallelFairFilterModel.getId();

                        for (Exhibitor exhibitor : exhibitorList) {
                            if (TextUtils.isEmpty(parallelFairId)
                                    || (!TextUtils.isEmpty(exhibitor.getFairId())
                                    && exhibitor.getFairId()
                                    .startsWith(parallelFairId))) {

                                List<String> oHallList = exhibitor.getHalls();
                                if (oHallList != null && oHallList.size() > 0) {
                                    hallSet.addAll(oHallList);
                                }
                            }
                        }
                    }
                }
            }
        }
        return hallSet;
    }

    /**
     * Collects three-letter country codes mapped to localised names, in the order each code first
     * appears. Parallel-fair narrowing follows the same rules as getExhibitorHallList.
     */
    public LinkedHashMap<String, String> getExhibitorCountryList(
            Collection<Exhibitor> exhibitorList) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        HashMap<String, Locale> countryCodeList = getAllCountriesMap(); // available countries.

        HashMap<String,ParallelFairFilterModel> parallelFairFilterMap
                = getExhibitorFilter().getParallelFairs();
        if (parallelFairFilterMap == null || parallelFairFilterMap.isEmpty()) {
            for (Exhibitor exhibitor : exhibitorList) {
                // Every exhibitor is expected to carry an address object.
                String iso3CountryCode = exhibitor.getAddress().getCountryIso3();
                // containsKey keeps the first occurrence of a code. A code without a display name
                // is never stored, so it is looked up again for each exhibitor and stays out of
                // the result.
                if (!TextUtils.isEmpty(iso3CountryCode) && !result.containsKey(iso3CountryCode)) {
                    // add it to result map only if we have a country code and a display name for it
                    Locale locale = countryCodeList.get(iso3CountryCode);
                    String countryDisplayName = locale != null ? locale.getDisplayCountry() : null;

                    if (countryDisplayName != null) {
                        result.put(iso3CountryCode, countryDisplayName);
                    }
                }
            }
        } else {
            for (ParallelFairFilterModel parallelFairFilterModel
                    : parallelFairFilterMap.values()) {
                if (parallelFairFilterModel.isActive()) {
                    String parallelFairId = parallelFairFilterModel.getId();
                    for (Exhibitor exhibitor : exhibitorList) {
                        // An empty parallel fair id admits every exhibitor; otherwise the
                        // exhibitor's fair id must start with it.
                        if (TextUtils.isEmpty(parallelFairId)
                                || (!TextUtils.isEmpty(exhibitor.getFairId())
                                && exhibitor.getFairId().startsWith(parallelFairId))) {
                            String iso3CountryCode = exhibitor.getAddress().getCountryIso3();
                            if (!TextUtils.isEmpty(iso3CountryCode) && !result.containsKey(iso3CountryCode)) {
                                // add it to result map only if we have a country code and a display name for it
                                Locale locale = countryCodeList.get(iso3CountryCode);
                                String countryDisplayName = locale != null ? locale.getDisplayCountry() : null;

                                if (countryDisplayName != null) {
                                    result.put(iso3CountryCode, countryDisplayName);
                                }
                            }
                        }
                    }

                }
            }
        }
        return result;
    }

    /**
     * Restores the filter from "exhibitor_filter.json" or creates a new one. It then re-applies
     * the current fair on every call, whether the filter was restored, created or set through
     * setExhibitorFilter.
     */
    public ExhibitorFilter getExhibitorFilter() {
        if (mExhibitorFilter == null) {
            mExhibitorFilter = DataSyncManager.restoreObject(mApp,
                    "exhibitor_filter.json", ExhibitorFilter.class, getFairConfiguration());
        }

        FairConfiguration fairConfiguration = getFairConfiguration();
        if (mExhibitorFilter == null) {
            mExhibitorFilter = new ExhibitorFilter();
        }

        if(fairConfiguration != null) {
            //Always overwrite the current fair info
            mExhibitorFilter.setCurrentFairId(
                    fairConfiguration.getApiFairId());

            if (fairConfiguration.hasParallelFair()) {
                // On every call where the configuration has a parallel fair, the current fair is
                // passed to addParallelFair, using the API fair id as its id and the fair title as
                // its label.
                mExhibitorFilter.addParallelFair(
                        new ParallelFairFilterModel(
                                fairConfiguration.getApiFairId(),
                                fairConfiguration.getTitle()));


            }
        }

        return mExhibitorFilter;
    }

    /**
     * The configured default sort order is applied only to a newly created filter. A restored
     * filter keeps the sort order it was stored with.
     */
    public EventFilter getEventFilter() {
        if (mEventFilter == null) {
            mEventFilter = DataSyncManager.restoreObject(mApp,
                    "event_filter.json", EventFilter.class, getFairConfiguration());
        }

        if (mEventFilter == null) {
            mEventFilter = new EventFilter();

            // Set it to the default sort order set in app config
            if (getFairConfiguration() != null) {
                String sortOrder = getFairConfiguration().getDefaultSortOrder();
                if (sortOrder != null && !sortOrder.isEmpty()) {
                    mEventFilter.setSortOrder(sortOrder);
                }
            }
        }

        return mEventFilter;
    }

    /**
     * Mirrors getExhibitorFilter but uses the watchlist file, so watchlist filtering and the main
     * exhibitor list keep separate settings.
     */
    public WatchListExhibitorFilter getExhibitorWatchlistFilter() {
        if (mExhibitorWatchListFilter == null) {
            mExhibitorWatchListFilter = DataSyncManager.restoreObject(mApp,
                    "exhibitor_filter_watchlist.json", WatchListExhibitorFilter.class, getFairConfiguration());
        }

        FairConfiguration fairConfiguration = getFairConfiguration();
        if (mExhibitorWatchListFilter == null) {
            mExhibitorWatchListFilter = new WatchListExhibitorFilter();
        }

        if(fairConfiguration != null) {
            //Always overwrite the current fair info
            mExhibitorWatchListFilter.setCurrentFairId(
                    fairConfiguration.getApiFairId());

            if (fairConfiguration.hasParallelFair()) {
                mExhibitorWatchListFilter.addParallelFair(
                        new ParallelFairFilterModel(
                                fairConfiguration.getApiFairId(),
                                fairConfiguration.getTitle()));
            }
        }
        return mExhibitorWatchListFilter;
    }

    /**
     * Same restore-or-create logic as getEventFilter, backed by "event_filter_watchlist.json"; the
     * default sort order applies only when nothing was restored.
     */
    public WatchListEventFilter getEventWatchlistFilter() {
        if (mEventWatchListFilter == null) {
            mEventWatchListFilter = DataSyncManager.restoreObject(mApp,
                    "event_filter_watchlist.json", WatchListEventFilter.class, getFairConfiguration());
        }

        if (mEventWatchListFilter == null) {
            mEventWatchListFilter = new WatchListEventFilter();

            // Set it to the default sort order set in app config
            if (getFairConfiguration() != null) {
                String sortOrder = getFairConfiguration().getDefaultSortOrder();
                if (sortOrder != null && !sortOrder.isEmpty()) {
                    mEventWatchListFilter.setSortOrder(sortOrder);
                }
            }
        }
        return mEventWatchListFilter;
    }

    /**
     * Replaces the in-memory filter only; it is written to disk only when the matching store
     * method is called.
     */
    public void setExhibitorFilter(ExhibitorFilter exhibitorFilter) {
        mExhibitorFilter = exhibitorFilter;
    }

    public void setEventFilter(EventFilter eventFilter) {
        mEventFilter = eventFilter;
    }

    public void setExhibitorWatchListFilter(WatchListExhibitorFilter watchListExhibitorFilter) {
        mExhibitorWatchListFilter = watchListExhibitorFilter;
    }

    public void setEventWatchListFilter(WatchListEventFilter watchListEventFilter) {
        mEventWatchListFilter = watchListEventFilter;
    }

    /**
     * The default sort order from the fair configuration is used only when no stored session
     * filter exists.
     */
    public SessionFilter getSessionFilter() {
        if (mSessionFilter == null) {
            mSessionFilter = DataSyncManager.restoreObject(mApp,
                    "session_filter.json", SessionFilter.class, getFairConfiguration());
        }

        if (mSessionFilter == null) {
            mSessionFilter = new SessionFilter();

            // Set it to the default sort order set in app config
            if (getFairConfiguration() != null) {
                String sortOrder = getFairConfiguration().getDefaultSortOrder();
                if (sortOrder != null && !sortOrder.isEmpty()) {
                    mSessionFilter.setSortOrder(sortOrder);
                }
            }
        }

        return mSessionFilter;
    }

    /**
     * A new filter keeps its own sort order (last name): the configured default names an order of
     * the time lists (time, location), which speakers are not sorted by.
     */
    public SessionContactFilter getSessionContactFilter() {
        if (mSessionContactFilter == null) {
            // The file name must match the one in storeSessionContactFilter, or stored settings
            // would not be found on restore.
            mSessionContactFilter = DataSyncManager.restoreObject(mApp, "session_contact_filter.json",
                    SessionContactFilter.class, getFairConfiguration());
        }

        if (mSessionContactFilter == null) {
            mSessionContactFilter = new SessionContactFilter();
        }
        return mSessionContactFilter;
    }

    /**
     * A new filter keeps its own sort order (A-Z): the configured default names an order of the
     * time lists (time, program), which job offers are not sorted by.
     */
    public JobOffersFilter getJobOffersFilter() {
        if (mJobOffersFilter == null) {
            mJobOffersFilter = DataSyncManager.restoreObject(
                    mApp,
                    "joboffers_filter.json",
                    JobOffersFilter.class,
                    getFairConfiguration());
        }
        if (mJobOffersFilter == null) {
            mJobOffersFilter = new JobOffersFilter();
        }
        return mJobOffersFilter;
    }

    /**
     * Restored from "watchlist_filter.json", or created empty; no configuration default is
     * applied.
     */
    public WatchListFilter getWatchListFilter() {
        if (mWatchListFilter == null) {
            mWatchListFilter = DataSyncManager.restoreObject(
                    mApp,
                    "watchlist_filter.json",
                    WatchListFilter.class,
                    getFairConfiguration());
        }

        if (mWatchListFilter == null) {
            mWatchListFilter = new WatchListFilter();
        }

        return mWatchListFilter;
    }

    /**
     * Same restore-or-create pattern as the watchlist filter, backed by "news_filter.json".
     */
    public NewsFilter getNewsFilter() {
        if (mNewsFilter == null) {
            mNewsFilter = DataSyncManager.restoreObject(
                    mApp,
                    "news_filter.json",
                    NewsFilter.class,
                    getFairConfiguration());
        }

        if (mNewsFilter == null) {
            mNewsFilter = new NewsFilter();
        }

        return mNewsFilter;
    }

    /**
     * Goes through the getter, so a filter that was never touched is restored or created before
     * writing. Each store method uses the same file name as its restore call.
     */
    public void storeExhibitorFilter() {
        DataSyncManager.storeObject(mApp, getExhibitorFilter(),
                "exhibitor_filter.json", getFairConfiguration());
    }

    public void storeExhibitorWatchListFilter() {
        DataSyncManager.storeObject(mApp, getExhibitorWatchlistFilter(),
                "exhibitor_filter_watchlist.json", getFairConfiguration());
    }

    public void storeEventFilter() {
        DataSyncManager.storeObject(mApp, getEventFilter(),
                "event_filter.json", getFairConfiguration());
    }

    public void storeEventWatchListFilter() {
        DataSyncManager.storeObject(mApp, getEventWatchlistFilter(),
                "event_filter_watchlist.json", getFairConfiguration());
    }

    public void storeSessionFilter() {
        DataSyncManager.storeObject(mApp, getSessionFilter(),
                "session_filter.json", getFairConfiguration());
    }

    public void storeSessionContactFilter() {
        DataSyncManager.storeObject(mApp, getSessionContactFilter(),
                "session_contact_filter.json", getFairConfiguration());
    }

    public void storeWatchlistFilter() {
        DataSyncManager.storeObject(mApp, getWatchListFilter(),
                "watchlist_filter.json", getFairConfiguration());
    }

    public void storeNewsFilter() {
        DataSyncManager.storeObject(mApp, getNewsFilter(),
                "news_filter.json", getFairConfiguration());
    }

    public void storeJobOffersFilter() {
        DataSyncManager.storeObject(mApp, getJobOffersFilter(),
                "joboffers_filter.json", getFairConfiguration());
    }

    /**
     * Loaded once through the app's database manager; getSession, getSessionsByContactId and
     * getSessionDays all read this map.
     */
    public LinkedHashMap<String, Session> getSessions() {
        if (mSessions == null) {
            mSessions = mApp.getDatabaseManager().selectSessions();
        }
        return mSessions;
    }

    /**
     * Loaded once; getSessionContactById looks up ids in this map.
     */
    public LinkedHashMap<String, SessionContact> getSessionContacts() {
        if (mSessionContacts == null) {
            mSessionContacts = mApp.getDatabaseManager().selectSessionContacts();
        }
        return mSessionContacts;
    }

    /**
     * Passing null loads the full event set, which getEvent and getEventDays then share.
     */
    public LinkedHashMap<String, Event> getEvents() {
        if (mEvents == null) {
            mEvents = mApp.getDatabaseManager().selectEvents(null);
        }
        return mEvents;
    }

    /**
     * The key is first turned into an id with Event.keyToId. Once events are loaded, getEvents
     * returns the existing map, so an id that is absent simply yields null without a new query.
     */
    public Event getEvent(String eventKey) {
        String eventId = Event.keyToId(eventKey);
        if (mEvents == null || !mEvents.containsKey(eventId)) {
            getEvents();
        }
        return mEvents.get(eventId);
    }

    /**
     * Collects the distinct days on which sessions start, skipping sessions that do not match a
     * non-null text filter, and returns them in ascending order. Day boundaries come from the
     * session filter's isSameDay and getDay.
     */
    public List<Date> getSessionDays(String textFilter) {
        SessionFilter filter = getSessionFilter();
        LinkedHashMap<String, Session> sessions = getSessions();
        List<Date> days = new ArrayList<>();
        Date lastDay = null;
        for (Session session : sessions.values()) {
            if (textFilter != null && !session.matches(textFilter)) {
                continue;
            }
            Date startDate = session.getParsedStartDate();
            if (startDate != null) {
                // The lastDay check skips consecutive sessions on the same day cheaply, and
                // contains() drops days seen earlier. For example, sessions on Mon, Mon, Tue, Mon
                // give [Mon, Tue].
                if (lastDay == null || !filter.isSameDay(lastDay, startDate)) {
                    lastDay = filter.getDay(startDate);
                    if (!days.contains(lastDay)) {
                        days.add(lastDay);
                    }
                }
            }
        }
        // Sorting is needed because sessions come in map order, not necessarily by start date.
        Collections.sort(days, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return days;
    }

    /**
     * Like getSessionDays, but only events in the given program count; a null programId or null
     * text filter disables that test. Days come from the event filter's rules and are sorted
     * ascending.
     */
    public List<Date> getEventDays(String programId, String textFilter) {
        EventFilter filter = getEventFilter();
        LinkedHashMap<String, Event> events = getEvents();
        List<Date> days = new ArrayList<>();
        Date lastDay = null;
        for (Event event : events.values()) {
            if ((programId == null || TextUtils.equals(programId, event.getProgram()))
                    && (textFilter == null || event.matches(textFilter))) {
                Date startDate = event.getParsedStartDate();
                if (startDate != null) {
                    if (lastDay == null || !filter.isSameDay(lastDay, startDate)) {
                        lastDay = filter.getDay(startDate);
                        if (!days.contains(lastDay)) {
                            days.add(lastDay);
                        }
                    }
                }
            }
        }
        Collections.sort(days, (Date lhs, Date rhs) -> lhs.compareTo(rhs));
        return days;
    }

    /**
     * Loaded once; stays null, and the next call retries, while no DatabaseManager is available.
     */
    public List<EventProgram> getEventProgramList() {
        if (mEventProgramList == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mEventProgramList = dbSyncManager.selectEventPrograms();
            }
        }

        return mEventProgramList;
    }

    /**
     * Loaded once and reused by getEventsExhibitionKey.
     */
    public Exhibition getExhibition() {
        if (mExhibition == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mExhibition = dbSyncManager.getExhibition();
            }
        }
        return mExhibition;
    }

    /**
     * Reads the saved downloads from the database and groups them by exhibitor id, in the order
     * each exhibitor first appears. The first download of an exhibitor supplies the model's id.
     * JSON is parsed into a Video for type "Video", and into a Download for types "Download" and
     * "Outlet". Other types still create the group but add no item.
     */
    public ArrayList<IListContent> getMyDownloadList() {
        ArrayList<MyDownload> myDownloads = null;

        DatabaseManager dbSyncManager = getDatabaseManager();
        if (dbSyncManager != null) {
            myDownloads = dbSyncManager.selectMyDownloads();
        }

        LinkedHashMap<String, MyDownloadListModel> myDownloadListMap = new LinkedHashMap<>();

        if (myDownloads != null) {
            for (MyDownload download : myDownloads) {
                String downloadId = download.getId();
                String exhibitorId = download.getExhibitorId();
                String downloadType = download.getDownloadType();

                // Both branches parse the same way. They differ only in whether the exhibitor's
                // model is created, including a cache-first exhibitor lookup, or fetched from the
                // map.
                if (!myDownloadListMap.containsKey(exhibitorId)) {
                    // if result does not have this exhibitorId yet, create a new
                    // list model for the exhibitor and add the download
                    // according to the download type.
                    MyDownloadListModel model = new MyDownloadListModel(
                            getExhibitorById(exhibitorId,false), downloadId);

                    if (downloadType.equals("Video")) {
                        model.addVideo(GsonUtils.getInstance()
                                .fromJson(download.getJson(), Video.class));
                    } else if (downloadType.equals("Download")
                            || downloadType.equals("Outlet")) {
                        model.addDownload(GsonUtils.getInstance()
                                .fromJson(download.getJson(), Download.class));
                    }
                    myDownloadListMap.put(exhibitorId, model);
                } else {
                    // the list already contains this exhibitorId, in that case,
                    // add the download to the existing exhibitor item in the
                    // result list.
                    MyDownloadListModel model = myDownloadListMap.get(exhibitorId);

                    if (downloadType.equals("Video")) {
                        model.addVideo(GsonUtils.getInstance().fromJson(
                                download.getJson(), Video.class));
                    } else if (downloadType.equals("Download")
                            || downloadType.equals("Outlet")) {
                        model.addDownload(GsonUtils.getInstance().fromJson(
                                download.getJson(), Download.class));
                    }
                }
            }
        }

        // Returns a new list each call; nothing here is cached.
        return new ArrayList<>(myDownloadListMap.values());
    }

    /**
     * Uses the configuration passed in, not the app's. After the first successful restore, the
     * cached data is returned and later configurations are ignored. A failed restore leaves the
     * field null, so the next call retries.
     */
    public HallData getHallData(FairConfiguration configuration) {
        if (mHallData == null) {
            mHallData = DataSyncManager.restoreObject(mApp,
                    "hall_data.json", HallData.class, configuration);
            if (mHallData != null) {
                // The fairground comes from the configuration, not from the JSON file, and is set
                // only once, right after the restore.
                mHallData.setFairground(configuration.getFairground());
            }
        }
        return mHallData;
    }

    /**
     * Not cached: each call queries the database again, and the result is null when no
     * DatabaseManager is available.
     */
    public LinkedHashMap<String, News> getNews() {
        DatabaseManager dbSyncManager = getDatabaseManager();
        if (dbSyncManager != null) {
            return dbSyncManager.selectNews();
        }
        return null;
    }

    public List<INews> getExhibitorNews() {
        if (mExhibitorNews == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                mExhibitorNews = dbSyncManager
                        .selectExhibitorDownloads("pressRelease");
            }
        }

        return mExhibitorNews;
    }

    /**
     * Caches booths per hall id. A null result from the database is stored, but get() then returns
     * null again, so that hall is queried again on the next call.
     */
    public List<Booth> getBooths(String hallId) {
        if (mHallBooths == null) {
            mHallBooths = new HashMap<>();
        }
        List<Booth> result = mHallBooths.get(hallId);
        if (result == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                result = dbSyncManager.selectBooths(hallId);
                mHallBooths.put(hallId, result);
            }
        }
        return result;
    }

    /**
     * Single-booth lookups always go to the database and do not use the per-hall cache.
     */
    public Booth getBooth(String boothId) {
        Booth result = null;
        DatabaseManager dbSyncManager = getDatabaseManager();
        if (dbSyncManager != null) {
            result = dbSyncManager.getBooth(boothId);
        }
        return result;
    }

    /**
     * Same per-hall caching as getBooths, for outlets.
     */
    public List<Outlet> getOutlets(String hallId) {
        if (mHallOutlets == null) {
            mHallOutlets = new HashMap<String, List<Outlet>>();
        }
        List<Outlet> result = mHallOutlets.get(hallId);
        if (result == null) {
            DatabaseManager dbSyncManager = getDatabaseManager();
            if (dbSyncManager != null) {
                result = dbSyncManager.selectOutlets(hallId);
                mHallOutlets.put(hallId, result);
            }
        }
        return result;
    }

    /**
     * Restored from "audio_guide.json" once; a failed restore leaves it null, so later calls try
     * again.
     */
    public AudioGuide.AudioGuideList getAudioGuideData() {
        if (mAudioGuide == null) {
            mAudioGuide = DataSyncManager.restoreObject(
                    mApp,
                    "audio_guide.json",
                    AudioGuide.AudioGuideList.class,
                    getFairConfiguration());
        }
        return mAudioGuide;
    }

    /**
     * Both accessors return null when no app is set, which is why most loaders check the manager
     * before querying.
     */
    public DatabaseManager getDatabaseManager() {
        return mApp != null ? mApp.getDatabaseManager() : null;
    }

    public FairConfiguration getFairConfiguration() {
        return mApp != null ? mApp.getFairConfiguration() : null;
    }

    /**
     * An empty string is cached when no exhibition exists, so a missing exhibition is not looked
     * up again on later calls.
     */
    public String getEventsExhibitionKey() {
        if (mEventsExhibitionKey == null) {
            mEventsExhibitionKey = getExhibition() != null
                    ? getExhibition().getEventsExhibitionKey() : "";
        }

        return mEventsExhibitionKey;
    }

}

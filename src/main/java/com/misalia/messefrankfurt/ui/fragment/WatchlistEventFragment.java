/*
 * Shows the favorited events as one tab of WatchListTabsFragment. loadData resolves the "Event"
 * watch list into events through DataModelManager, then filters and sorts them with the persisted
 * watch-list event filter. The fragment joins the parent's pull-to-sync as a listener and reloads
 * when a sync ends. It also listens for local watch-list changes while resumed so that removed
 * items leave the list at once. Choosing the "individually" sort order opens a reorder screen
 * instead of reloading.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.WatchListEventFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchlistEventFragment extends EventListFragment implements FavoriteManager.OnWatchListChangeListener,
        WatchListTabsFragment.OnPullToRefreshSyncListener {

    /**
     * Cached filter, cleared in init so that getFilter reads it again from DataModelManager.
     */
    private WatchListEventFilter mFilter;

    public static WatchlistEventFragment newInstance() {
        return new WatchlistEventFragment();
    }

    @Override
    protected void init() {
        // Dropping the cached filter makes edits made on the filter screen take effect when this
        // fragment comes back.
        mFilter = null;
        initPlaceholderLayout(R.drawable.img_empty_favourites, R.string.favorites_events_no_content, R.string.favorites_events_no_content_sub);
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (favoriteManager != null) {
            // Paired with the removal in onPause, so the listener is registered only while the
            // fragment is in front.
            favoriteManager.addOnWatchListChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // init() registers again on resume.
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }
    }

    @Override
    public WatchListEventFilter getFilter() {
        // Fetched lazily, and it stays null if no DataModelManager is available.
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            mFilter = dataModelManager != null ? dataModelManager.getEventWatchlistFilter() : null;
        }
        return mFilter;
    }

    /**
     * Asks DataModelManager to persist the event watch-list filter after a sort change.
     */
    private void saveFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeEventWatchListFilter();
        }
    }

    /**
     * Left empty so this tab adds no menu items of its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Returns events in watch-list order and skips items flagged as deleted. Entries whose event
     * no longer exists are removed from the favorites here. The export in WatchListTabsFragment
     * calls this too.
     */
    protected static List<Event> getFavorites(FavoriteManager favoriteManager, DataModelManager dataModelManager) {

        WatchListItem.WatchList watchList = new WatchListItem.WatchList(favoriteManager.getWatchList("Event"));
        List<Event> events = new ArrayList<>();
        for (WatchListItem watchListItem : watchList) {
            if (watchListItem.isDeleted())
                continue;
            Event event = dataModelManager.getEvent(watchListItem.getId());
            if (event != null) {
                events.add(event);
            } else {
                // event isn't present anymore so the watchlist item has to be removed
                favoriteManager.removeItem(watchListItem.getId(), watchListItem.getContentType(), false);
            }
        }

        return events;
    }

    @Override
    protected void loadData() {
        if (getActivity() == null)
            return;

        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());

        List<Event> filteredEvents = null;
        if (favoriteManager != null && dataModelManager != null) {
            List<Event> events = getFavorites(favoriteManager, dataModelManager);
            // Filtering runs on the full favorites so that the two empty cases can be told apart
            // below.
            filteredEvents = getFilter().getFilteredEvents(events, favoriteManager);

            // check the placeholder values
            if (events.size() == 0) {
                initPlaceholder(R.string.favorites_events_no_content, R.string.favorites_events_no_content_sub);
            } else if (filteredEvents.size() == 0) {

                // Favorites exist but the filter hides them all, so a "not found" title is shown
                // and -1 is passed in place of a subtitle resource.
                initPlaceholder(R.string.events_not_found, -1);
            }
        }

        // Called even when either manager is unavailable, in which case the list is set to null.
        setEvents(filteredEvents);
    }

    @Override
    protected void showSortDialog() {
        String activeSortOrder = getFilter().getSortOrder();
        List<SortItem> sortItems = new ArrayList<>();
        // One entry per supported sort key; the entry whose key equals the active order is marked
        // selected.
        sortItems.add(new SortItem("time", getString(R.string.sort_time), "time".equals(activeSortOrder)));
        sortItems.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(activeSortOrder)));
        sortItems.add(new SortItem("program", getString(R.string.sort_program), "program".equals(activeSortOrder)));
        sortItems.add(new SortItem("individually", getString(R.string.sort_individuell), "individually".equals(activeSortOrder)));
        showSortDialog(sortItems);
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        setSort(sortItem.getKey());
        trackPage(WatchlistEventFragment.this);
    }

    @Override
    protected void setSort(String sortOrder) {
        getFilter().setSortOrder(sortOrder);
        // Manual ordering is edited on a separate reorder screen, so no reload happens here; the
        // button text and the stored filter are updated in both cases.
        if ("individually".equals(sortOrder)) {
            // change to reorder fragment
            onSortReorder();
        } else {
            loadData();
        }
        updateSortButton();
        saveFilter();
    }

    @Override
    protected void updateSortButton() {
        String currentSortOrder = getFilter().getSortOrder();
        if ("individually".equals(currentSortOrder)) {
            updateSortButtonText(R.string.sort_individuell);
        } else {
            super.updateSortButton();
        }
    }

    private void onSortReorder() {
        showFragment(WatchlistReorderFragment.newInstance("Event"));
    }

    @Override
    protected void onFilterButtonPressed() {
        WatchListEventFilterFragment eventFilterFragment = WatchListEventFilterFragment.newInstance();
        showFragment(eventFilterFragment);
    }

    @Override
    protected void initPullDown() {
        super.initPullDown();
        Fragment parent = getParentFragment();
        MesseFrankfurtApp app = getFairApp();
        // Registers with the parent so its sync start and end reach this list. A sync already
        // running shows the spinner at once. When offline, the spinner is started and ended right
        // away so the no-connection message appears.
        if (parent instanceof WatchListTabsFragment && app != null) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment) parent;
            tabsFragment.addOnPullToRefreshSyncListener(this);
            if (tabsFragment.isSyncing()) {
                startSync(getString(R.string.watchlist_sync));
            } else if (!app.isNetworkAvailable()) {
                startSync(null);
                endSync(getString(R.string.watchlist_alert_no_connection));
            }

        }
    }

    @Override
    protected void removePullDown() {
        Fragment parent = getParentFragment();
        if (parent instanceof WatchListTabsFragment) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment) parent;
            // Unregisters before the base teardown so the parent no longer calls into a list view
            // that is being removed.
            tabsFragment.removeOnPullToRefreshListener(this);
        }
        super.removePullDown();
    }

    @Override
    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof WatchListTabsFragment) {
            return (WatchListTabsFragment) parent;
        }
        return null;
    }


    // MARK - OnPullToRefreshSyncListener
    @Override
    public void startSync(String message) {
        startRecyclerViewSync(message);
    }

    @Override
    public void endSync(String message) {
        // After a sync ends, loadData is posted to the UI thread so the list is rebuilt from the
        // updated watch list.
        finishRecyclerViewSync(message);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::loadData);
        }
    }


    /*
    * OnWatchListChangeListener
    */
    @Override
    public void onWatchListChanged(String contentType, boolean fromSync) {
        // Changes that come from a sync are skipped because endSync reloads everything. Otherwise
        // every shown event whose sync key equals the changed content type is removed, using the
        // iterator so the list can be changed while it is walked.
        if (getEvents() != null && getAdapter() != null && !fromSync) {
            Iterator<Event> iter = getEvents().iterator();
            while(iter.hasNext()) {
                Event event = iter.next();
                if (contentType.equals(event.getSyncKey())) {
                    iter.remove();
                    getAdapter().notifyItemRemoved(event);
                }
            }
            // The placeholder is toggled from the adapter's remaining count after the removals.
            if (getAdapter().getItemCount() == 0) {
                initPlaceholder(R.string.favorites_events_no_content, R.string.favorites_events_no_content_sub);
                showPlaceholderLayout();
            } else {
                hidePlaceholderLayout();
            }
        }
    }

    @Override
    protected void setSectionsEnabled(boolean enabled, boolean showSectionHeader) {
        String currentSortOrder = getFilter().getSortOrder();
        // A manual order has no grouping, so sections and their headers are turned off whatever
        // the caller asks.
        if ("individually".equals(currentSortOrder)) {
            super.setSectionsEnabled(false, false);
        } else {
            super.setSectionsEnabled(enabled, showSectionHeader);
        }
    }

    private void initPlaceholder(int title, int message) {
        initPlaceholderLayout(R.drawable.img_empty_favourites, title, message);
    }

    @Override
    protected int getMasterTagId() {
        // This tab returns -1 rather than an ad resource id.
        return -1;
    }
}

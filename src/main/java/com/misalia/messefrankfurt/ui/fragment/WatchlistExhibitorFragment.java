/*
 * Lists the user's watch-listed exhibitors, filtered and sorted by the watch-list exhibitor
 * filter. loadData resolves watch-list entries to exhibitors, removes entries whose exhibitor is
 * unknown, applies the filter, chooses a placeholder message and can sort by specials. From init
 * until onPause the fragment listens for watch-list removals, which drop rows without a full
 * reload. It also joins the parent tabs fragment's pull-to-refresh sync and reloads when a sync
 * ends. A sort choice is written into the filter and saved; "individually" opens the reorder
 * screen instead of reloading.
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
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchlistExhibitorFragment extends ExhibitorListFragment 
        implements FavoriteManager.OnWatchListChangeListener, WatchListTabsFragment.OnPullToRefreshSyncListener {

    /**
     * Reset to null in init so the filter is fetched again from the data model manager. It stays
     * null when no manager is available.
     */
    private WatchListExhibitorFilter mFilter;

    public WatchlistExhibitorFragment() {
    }
    
    public static WatchlistExhibitorFragment newInstance() {
        return new WatchlistExhibitorFragment();
    }

    @Override
    protected void init() {
        // Dropping the cached filter makes getFilter ask the manager again, so a filter replaced
        // or reset on the filter pages is picked up here.
        mFilter = null;

        FavoriteManager manager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (manager != null) {
            // The listener is registered before loading, so removals that happen while the list is
            // shown reach onWatchListChanged. onPause unregisters it.
            manager.addOnWatchListChangeListener(this);
        }

        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // init() registers again on resume.
        FavoriteManager manager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (manager != null) {
            manager.removeOnWatchListChangeListener(this);
        }
    }

    @Override
    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        // Only a WatchListTabsFragment parent serves as the pull-down listener; with any other
        // parent there is none.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof WatchListTabsFragment) {
            return (WatchListTabsFragment)parentFragment;
        }
        return null;
    }

    @Override
    public WatchListExhibitorFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            mFilter = (dataModelManager != null ? dataModelManager.getExhibitorWatchlistFilter() : null);
        }
        return mFilter;
    }
    
    private void saveFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeExhibitorWatchListFilter();
        }
    }

    @Override
    protected void loadData() {
        // loadData is also posted through runOnUiThread from endSync, so the fragment may already
        // be detached when it runs.
        if (getActivity() == null) {
            return;
        }
        
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());
        
        // Stays null when either manager is missing, and in that case setExhibitors receives null.
        List exhibitorList = null;
        if (favoriteManager != null && dataModelManager != null) {
            List favorites = getFavorites(favoriteManager, dataModelManager);
            // Wrapped in a new ArrayList, so the list handed to setExhibitors is separate from the
            // collection getFilteredList returns.
            exhibitorList = new ArrayList<>(getFilter().getFilteredList(favorites, favoriteManager));
            
            // An empty watch list shows the "no content" message with a subtitle. If the watch
            // list has entries but none pass the filter, "not found" is shown with no subtitle
            // (-1). For example, 3 favourites with 0 matches gives exhibitor_not_found. This only
            // sets up the placeholder; it does not show it.
            if (favorites.size() == 0) {
                initPlaceholder(R.string.favorites_exhibitors_no_content, R.string.favorites_exhibitors_no_content_sub);
            }
            else if(exhibitorList.size() == 0) {
                initPlaceholder(R.string.exhibitor_not_found, -1);
            }

            // Sorting by special needs the app object. Every other order keeps the list in the
            // order getFilteredList returned.
            if (getFairApp() != null && "special".equals(getFilter().getSortOrder())) {
                exhibitorList = getFilter().sortExhibitorsBySpecial(exhibitorList, getFairApp());
            }
        }
        
        setExhibitors(exhibitorList);
    }

    /**
     * Returns exhibitors in watch-list order and skips deleted entries. As a side effect, any
     * entry whose exhibitor id is not found in the data model is removed from the watch list (see
     * favoriteManager.removeItem).
     */
    protected static List<Exhibitor> getFavorites(FavoriteManager favoriteManager, DataModelManager dataModelManager) {
        List<Exhibitor> favorites = new ArrayList<Exhibitor>();
        for (WatchListItem item : new WatchListItem.WatchList(favoriteManager.getWatchList("Exhibitor"))) {
            // ignore deleted items
            if (item.isDeleted()) {
                continue;
            }
            
            // get exhibitor
            Exhibitor exhibitor = dataModelManager.getExhibitorById(item.getId(), false);
            if (exhibitor != null) {
                favorites.add(exhibitor);
            }
            else {
                // remove unknown item from watchlist
                favoriteManager.removeItem(item.getId(), item.getContentType(), false);
            }
        }
        return favorites;
    }

    @Override
    protected void  showSortDialog(){

        // Marks the stored order as selected among the five options. The keys are the same strings
        // that setSort, updateSortButton and setSectionsEnabled compare against.
        String sortOrder = getFilter().getSortOrder(1);
        List<SortItem> list = new ArrayList<>();
        list.add(new SortItem("name", getString(R.string.sort_az), "name".equals(sortOrder)));
        list.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(sortOrder)));
        list.add(new SortItem("country", getString(R.string.sort_country), "country".equals(sortOrder)));
        list.add(new SortItem("special", getString(R.string.sort_specials), "special".equals(sortOrder)));
        list.add(new SortItem("individually", getString(R.string.sort_individuell), "individually".equals(sortOrder)));
        showSortDialog(list);
    }

    @Override
    protected void onSortItemClick(final SortItem item) {

        setSort(item.getKey());
        trackPage(this);
        
    }

    @Override
    protected void setSort(String sortOrder){

        // The order is written into the filter before branching, so updateSortButton and
        // setSectionsEnabled see the new value. saveFilter persists it even when "individually"
        // navigates away.
        getFilter().setSortOrder(sortOrder);
        if ("individually".equals(sortOrder)) {
            // "individually" does not reload the list. It opens the reorder screen for exhibitors,
            // where the user sets the order by hand.
            onSortReorder();
        }
        else {
            loadData();
        }
        updateSortButton();

        saveFilter();

    }

    @Override
    protected void updateSortButton() {
        // Only the two watch-list-specific orders get their own label; all other orders use the
        // base class label.
        String sortOrder = getFilter().getSortOrder();
        if ("individually".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_individuell);
        }
        else if ("special".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_specials);
        }
        else {
            super.updateSortButton();
        }
    }

    @Override
    protected void setSectionsEnabled(boolean sectionsEnabled, boolean stickyHeaderEnabled) {
        // The arguments are ignored for two orders. A manual order shows no sections, and specials
        // shows sections without sticky headers. All other orders pass the arguments through.
        String sortOrder = getFilter().getSortOrder();
        if ("individually".equals(sortOrder)) {
            super.setSectionsEnabled(false, false);
        }
        else if ("special".equals(sortOrder)) {
            super.setSectionsEnabled(true, false);
        }
        else {
            super.setSectionsEnabled(sectionsEnabled, stickyHeaderEnabled);
        }
    }
    
    private void onSortReorder() {
        WatchlistReorderFragment fragment = WatchlistReorderFragment.newInstance("Exhibitor");
        showFragment(fragment);
    }

    @Override
    public void onWatchListChanged(String exhibitorId, boolean added) {
        //to remove from ui if not in watchlist anymore
        if (!added && getExhibitors() != null && getAdapter() != null) {
            Iterator<IListContent> i = getExhibitors().iterator();
            while (i.hasNext()) {
                IListContent item = i.next();
                if (exhibitorId.equals(item.getId())) {
                    getAdapter().notifyItemRemoved(item);
                    i.remove();
                }
            }

            // Show 'no content' in case all items have been removed
            if (getAdapter().getItemCount() == 0) {
                initPlaceholder(R.string.favorites_exhibitors_no_content, R.string.favorites_exhibitors_no_content_sub);
                showPlaceholderLayout();
            }
            else {
                hidePlaceholderLayout();
            }
        }
    }

    @Override
    protected void onFilterButtonPressed() {
        // start filter fragment
        showFragment(WatchlistExhibitorFilterFragment.newInstance());
    }

    @Override
    protected void initPullDown() {
        super.initPullDown();
        
        // Registers with the tabs parent for sync events. If the parent is already syncing, the
        // sync indicator is shown right away. Without a network, a sync is started and ended at
        // once just to show the no-connection message.
        Fragment parentFragment = getParentFragment();
        MesseFrankfurtApp fairApp = getFairApp();
        if (parentFragment instanceof WatchListTabsFragment && fairApp != null) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment)parentFragment;
            tabsFragment.addOnPullToRefreshSyncListener(this);
            if (tabsFragment.isSyncing()) {
                startSync(getString(R.string.watchlist_sync));
            }
            else {
                // nothing to do but end PTR if network is n/a
                if (!fairApp.isNetworkAvailable()) {
                    startSync(null);
                    endSync(getString(R.string.watchlist_alert_no_connection));
                }
            }
        }
    }

    @Override
    protected void removePullDown() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof WatchListTabsFragment) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment)parentFragment;
            // Mirrors initPullDown: the listener is removed before the base teardown runs.
            tabsFragment.removeOnPullToRefreshListener(this);
        }
        
        super.removePullDown();
    }

    @Override
    public void startSync(String text) {
        startRecyclerViewSync(text);
    }

    @Override
    public void endSync(String text) {
        finishRecyclerViewSync(text);

        Activity activity = getActivity();
        if (activity != null) {
            // runOnUiThread makes loadData run on the main thread, whichever thread called
            // endSync.
            activity.runOnUiThread(this::loadData);
        }
    }

    private void initPlaceholder(int titleResId, int subtitleResId){
        // Every watch-list exhibitor placeholder uses the empty-favourites image.
        initPlaceholderLayout(R.drawable.img_empty_favourites, titleResId, subtitleResId);

    }

    /**
     * The watch list shows no top box, uses no master tag (-1) and adds no options menu items.
     */
    @Override
    protected void loadTopBox() {}
    @Override
    protected int getMasterTagId() { return -1;}
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}


}

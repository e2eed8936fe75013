/*
 * Provides the filter pages for the exhibitor watch list. It reuses the exhibitor filter screen in
 * search mode 1 and backs it with the watch-list filter held by the data model manager, or with a
 * new in-memory filter when no manager is available. Picking a different filter item pushes
 * another page of the same kind. Applying stores the manager's filter and pops back to the watch
 * list tabs. Resetting on the top-level page clears the manager's filter.
 */
package com.misalia.messefrankfurt.ui.fragment;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;

import java.util.LinkedHashMap;

public class WatchlistExhibitorFilterFragment extends ExhibitorFilterFragment {

    /**
     * Filled lazily by getFilter on first use and then reused for the lifetime of this page
     * instance.
     */
    private WatchListExhibitorFilter mFilter;

    public WatchlistExhibitorFilterFragment() {
    }

    public static WatchlistExhibitorFilterFragment newInstance() {
        WatchlistExhibitorFilterFragment fragment = new WatchlistExhibitorFilterFragment();
        // search mode 1: watch list
        fragment.setSearchMode(1);
        return fragment;
    }

    @Override
    protected void showNextFilterPage(FilterItem selectedFilter) {
        // This is a reference comparison, so choosing the item this page already shows does
        // nothing. Any other choice pushes one more page level, so the back stack grows with each
        // step down.
        if (selectedFilter != getCurrentFilterItem()) {
            WatchlistExhibitorFilterFragment fragment = WatchlistExhibitorFilterFragment.newInstance();
            fragment.setFilter(selectedFilter);
            showFragment(fragment);
        }
    }

    @Override
    protected WatchListExhibitorFilter getFilter() {
        // When a manager exists, the filter comes from it (see
        // dataModelManager.getExhibitorWatchlistFilter()). Only without a manager does this page
        // build its own filter, which is not saved anywhere.
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                mFilter = dataModelManager.getExhibitorWatchlistFilter();
            }
            else {
                // no data-model available -> just create in-memory filter
                mFilter = new WatchListExhibitorFilter();
            }
        }
        return mFilter;
    }

    @Override
    protected void onApplyFilter() {
        // The filter is persisted before leaving. Popping to WatchListTabsFragment drops every
        // stacked filter page at once.
        DataModelManager manager = MesseFrankfurtApp.getDataModelManager(getActivity());
        if (manager != null) {
            manager.storeExhibitorWatchListFilter();
        }

        popToFragment(WatchListTabsFragment.class);
    }

    @Override
    protected void resetFilterChanges() {
        // Only the top-level page, which has no current filter item, clears the stored filter.
        // Sub-pages leave it as it is.
        if (getCurrentFilterItem() == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                dataModelManager.setExhibitorWatchListFilter(null);
            }
        }
    }

    @Override
    protected LinkedHashMap<String, Special> getRelevantSpecials(DataModelManager manager) {
        // manager is dereferenced directly, so callers must pass a non-null one.
        return manager.getRelevantWatchlistSpecials();
    }

}

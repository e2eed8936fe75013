package com.misalia.messefrankfurt.model;

import android.content.Context;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import java.util.List;

/**
 * The exhibitor filter of the watch list, stored apart from the one of the exhibitor list. Its one
 * sort order takes "special", sorted by sortExhibitorsBySpecial, and "individually", which keeps
 * the order of the watch list, besides the offline orders.
 */
public class WatchListExhibitorFilter extends ExhibitorFilter implements IWatchListFilter {

    private String sortOrder = SORT_BY_NAME;

    @Override
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * An offline order is also passed to the exhibitor filter; other orders leave its order as it
     * was.
     */
    @Override
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        setSortOrder(sortOrder, SEARCH_MODE_OFFLINE);
    }

    /**
     * The watch list is searched offline only, so every mode reads the one sort order.
     */
    @Override
    public String getSortOrder(int searchMode) {
        return sortOrder;
    }

    /**
     * Leaves the list unsorted and returns false for "special" and "individually".
     */
    @Override
    public boolean sortOffline(List<IListContent> exhibitors, List<String> hallList, Context context) {
        return isValidSortOrder(sortOrder, SEARCH_MODE_OFFLINE) && super.sortOffline(exhibitors, hallList, context);
    }

    /**
     * Returns null when app is null, as WatchListFilter does.
     */
    public List<IListContent> sortExhibitorsBySpecial(List<IListContent> exhibitors, MesseFrankfurtApp app) {
        List<IListContent> sorted = null;

        if (app != null) {
            sorted = sortBySpecial(exhibitors, app.getDataModelManager().getSpecials());
        }

        return sorted;
    }
}

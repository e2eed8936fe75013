/*
 * Shows the sessions on the watch list as a sticky-header list with a sort button on top, or a
 * placeholder when none remain. onResume registers with the parent tabs fragment for pull-to-sync
 * and then calls loadData, which subscribes to watch-list changes and rebuilds the rows through
 * the static loadData and setData; onPause unregisters both listeners. A sort choice from the
 * dialog is written to the shared watch-list filter and stored, and then either reloads the list
 * or opens the reorder screen for the individual order. Removal events drop rows in place, while
 * the end of a sync reloads everything on the UI thread.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.WatchListFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.adapter.FavoriteStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchlistSessionFragment extends AbstractBaseFragment implements IListContent.OnClickListener, FavoriteManager.OnWatchListChangeListener, WatchListTabsFragment.OnPullToRefreshSyncListener {

    /**
     * Key handed to the favorite manager and the filter to select the session watch list and its
     * sort order; the reorder screen also receives it.
     */
    private final String mContentType = "Session";
    private FastScrollRecyclerView mRecyclerView;
    private StickyHeaderDecoration mDecor;
    private FavoriteStickyViewAdapter mAdapter;
    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceHolderTitle;
    private TextView mPlaceholderSubTitle;
    /**
     * Row placed at adapter top position 0; its content type "TopButtonSort" is how
     * onListContentClick tells it apart from watch-list rows.
     */
    private SpecialListContent mSortButton;
    /**
     * Rows as last passed to setData; onWatchListChanged removes entries from this same list in
     * place.
     */
    private List<IListContent> mItems;

    public static WatchlistSessionFragment newInstance() {
        WatchlistSessionFragment fragment = new WatchlistSessionFragment();
        return fragment;
    }

    public WatchlistSessionFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watch_list, container, false);

        mRecyclerView = rootView.findViewById(R.id.watchList);
        final int color = getPrimaryColor();
        mRecyclerView.setPopupBgColor(color);
        mRecyclerView.setThumbColor(color);

        mRecyclerView.setHasFixedSize(true);
        // The layout manager and the divider are set only when the fragment has a context.
        if (getContext() != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            DividerDecoration itemDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();

            // The divider goes in at index 0, ahead of the sticky header decoration that setData
            // inserts at index 1.
            mRecyclerView.addItemDecoration(itemDecoration, 0);
        }

        final int placeHolderColor = getHighlightColor();
        mPlaceholderLayout = rootView.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = rootView.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(placeHolderColor);

        mPlaceHolderTitle = rootView.findViewById(R.id.placeholderTitle);
        mPlaceHolderTitle.setTextColor(placeHolderColor);
        mPlaceholderSubTitle = rootView.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(placeHolderColor);

        mPlaceHolderTitle.setText(getString(R.string.favorites_no_sessions));
        mPlaceholderSubTitle.setText(getString(R.string.favorites_no_sessions_subtext));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment fragment = getParentFragment();
        MesseFrankfurtApp fairApp = getFairApp();
        // Sync wiring happens only under the watch-list tabs parent. With no network, a sync is
        // started and ended at once so that the recycler view shows the no-connection message.
        if (fragment instanceof WatchListTabsFragment && fairApp != null) {
            final WatchListTabsFragment tabsFragment = (WatchListTabsFragment) fragment;
            tabsFragment.addOnPullToRefreshSyncListener(this);

            if (tabsFragment.isSyncing()) {
                startSync(getString(R.string.watchlist_sync));
            } else if (!fairApp.isNetworkAvailable()) {
                startSync(null);
                endSync(getString(R.string.watchlist_alert_no_connection));
            }

            if (mRecyclerView != null) {
                mRecyclerView.setPullDownToSyncListener(tabsFragment);
                mRecyclerView.setPullToRefreshViewPosition(1);
            }
        }

        // Runs on every resume, so the list is rebuilt each time the fragment returns.
        loadData();
    }

    @Override
    public void onPause() {
        // Pairs with loadData, which adds this listener each time it runs.
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }

        Fragment fragment = getParentFragment();
        if (fragment instanceof WatchListTabsFragment) {
            final WatchListTabsFragment tabsFragment = (WatchListTabsFragment) fragment;
            tabsFragment.removeOnPullToRefreshListener(this);
        }

        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }

        super.onPause();
    }

    private void loadData() {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (isAdded() && favoriteManager != null) {
            favoriteManager.addOnWatchListChangeListener(this);
            setData(loadData(getActivity(), mContentType));
        }
    }

    /**
     * Builds rows from the watch list for the given type. Deleted entries are skipped, entries
     * whose id matches a session get that session attached, and entries without a session are kept
     * only if they have a display title. The result is an empty list if either manager or the type
     * is null. Example: three entries, one deleted, one unknown with an empty title and one known
     * session, give a one-row list.
     */
    public static List<IListContent> loadData(Activity activity, String contentType) {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(activity);
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(activity);

        List<IListContent> list = new ArrayList<>();
        if (favoriteManager != null && dataModelManager != null && contentType != null) {
            WatchListItem.WatchList watchList = new WatchListItem.WatchList(favoriteManager.getWatchList(contentType));
            for (WatchListItem item : watchList) {
                if (item.isDeleted()) {
                    continue;
                }

                Session session = dataModelManager.getSession(item.getId());
                if (session != null) {
                    item.setItem(session);
                } else if (TextUtils.isEmpty(item.getDisplayTitle())) {
                    continue;
                }

                list.add(item);
            }
        }

        return list;
    }

    /**
     * Sorts the rows with the shared filter, then reuses or creates the adapter, sets the sort
     * button as top content and replaces the sticky-header decoration. Without the recycler view,
     * which exists only after onCreateView, the list part is skipped.
     */
    public void setData(List<IListContent> items) {
        mItems = items;

        int itemsCount = 0;
        WatchListFilter filter = getFilter();
        MesseFrankfurtApp fairApp = getFairApp();

        if (mRecyclerView != null && fairApp != null) {
            // sortSessions receives mItems, and its result decides whether sticky sections are
            // enabled.
            boolean hasSections = filter.sortSessions(mItems);

            if (mAdapter == null) {
                mAdapter = new FavoriteStickyViewAdapter(fairApp, mItems, this, R.layout.list_item_exhibitor, getHighlightColor());
            } else {
                mAdapter.setList(mItems);
                mAdapter.notifyDataSetChanged();
            }

            String sortOrder = filter.getSortOrder(mContentType);
            // Under the time order the day is hidden on each row; every other order shows it.
            boolean showDay = !"time".equals(sortOrder);
            mAdapter.setShowDay(showDay);
            mAdapter.setShowProgram(true);

            // The sort button is recreated on each call so that its label follows the current
            // order; getSortText gives null for an unknown key.
            mSortButton = new SpecialListContent(getSortText(sortOrder), "TopButtonSort");
            mAdapter.setSectionsEnabled(hasSections, false);
            mAdapter.setTopContent(0, mSortButton);

            // The old sticky decoration is removed first so that headers are not drawn twice, and
            // the new one is bound to the current adapter.
            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);

            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setReorderEnabled(false);
            // Clears cached header views so that headers built for the previous rows are not
            // reused.
            mDecor.clearHeaderCache();
        }
        if (mPlaceholderLayout != null) {
            // itemsCount stays 0, so the placeholder shows only when mItems is empty; the sort
            // button is not part of mItems.
            mPlaceholderLayout.setVisibility(mItems.size() > itemsCount ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Maps a sort key to its label; any key outside the seven listed gives null.
     */
    private String getSortText(String sortOrder) {
        if ("relevance".equals(sortOrder)) {
            return getString(R.string.sort_relevance);
        } else if ("country".equals(sortOrder)) {
            return getString(R.string.sort_country);
        } else if ("individually".equals(sortOrder)) {
            return getString(R.string.sort_individuell);
        } else if ("location".equals(sortOrder)) {
            return getString(R.string.sort_by_location);
        } else if ("name".equals(sortOrder)) {
            return getString(R.string.sort_az);
        } else if ("special".equals(sortOrder)) {
            return getString(R.string.sort_specials);
        } else if ("time".equals(sortOrder)) {
            return getString(R.string.sort_time);
        }
        return null;
    }

    /**
     * Falls back to a fresh filter when no data model manager exists; a sort set on that fresh
     * filter is not stored, because applyFilter also needs the manager.
     */
    public WatchListFilter getFilter() {
        DataModelManager modelManager = getDataModelManager();
        return modelManager != null ? modelManager.getWatchListFilter() : new WatchListFilter();
    }

    @Override
    public void onListContentClick(IListContent content) {
        // The sort button opens the sort dialog. Any other row is forwarded to the activity if it
        // implements the listener, and is otherwise dropped.
        if ("TopButtonSort".equals(content.getContentType())) {
            showSortDialog();
        } else if (getActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getActivity()).onListContentClick(content);
        }
    }

    @Override
    public void onListContentClick(String title, String subTitle, IListContent content) {

    }

    /**
     * Offers four orders for sessions and marks the one currently in the filter as selected.
     */
    private void showSortDialog() {
        String selectedSort = getFilter().getSortOrder(mContentType);
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem("relevance", getString(R.string.sort_relevance), "relevance".equals(selectedSort)));
        sortItems.add(new SortItem("time", getString(R.string.sort_time), "time".equals(selectedSort)));
        sortItems.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(selectedSort)));
        sortItems.add(new SortItem("individually", getString(R.string.sort_individuell), "individually".equals(selectedSort)));
        showSortDialog(sortItems);
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        super.onSortItemClick(item);

        // The new order is written into the filter and stored before the list reloads or the
        // reorder screen opens.
        getFilter().setSortOrder(mContentType, item.getKey());
        applyFilter();
        // The individual order opens the reorder screen instead of reloading here; the list is
        // rebuilt by loadData on the next resume.
        if ("individually".equals(item.getKey())) {
            onSortReorder();
        } else {
            loadData();
            trackPage(this);
        }
    }

    private void onSortReorder() {
        showFragment(WatchlistReorderFragment.newInstance(mContentType));
    }

    private void applyFilter() {
        DataModelManager modelManager = getDataModelManager();
        if (modelManager != null) {
            modelManager.storeWatchlistFilter();
        }
    }

    @Override
    public void onWatchListChanged(String id, boolean add) {
        // Only removals are handled here; additions appear on the next loadData.
        if (mItems != null && mAdapter != null && !add) {
            for (Iterator<IListContent> iterator = mItems.iterator(); iterator.hasNext(); ) {
                IListContent favorite = iterator.next();
                if (id.equals(favorite.getId())) {
                    // Each matching row is reported to the adapter and then removed through the
                    // iterator, which allows removal during the loop.
                    mAdapter.notifyItemRemoved(favorite);
                    iterator.remove();
                }
            }

            // only the sort button is left
            if (mAdapter.getItemCount() == 1) {
                mPlaceholderLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }

    public String getContentType() {
        return mContentType;
    }

    @Override
    public void startSync(final String text) {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(text);
        }
    }

    @Override
    public void endSync(final String text) {
        if (mRecyclerView != null) {
            mRecyclerView.syncHasFinished(text);
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::loadData);
        }
    }
}

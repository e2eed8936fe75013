/*
 * Shows the fair's sessions as a sectioned list with a sort bar, a horizontal strip of active
 * filter chips and a placeholder for empty results. Each resume drops the cached SessionFilter,
 * refreshes the sort label and the chip strip, then posts a load task. The task reads sessions
 * from the DataModelManager and filters them, and setSessions sorts them and rebuilds the adapter
 * and sticky-header decoration. Sort changes and chip deletions edit the shared filter, store it
 * through the manager when one exists, and reload. Search queries edit the filter and reload
 * without storing it. Pull-down starts an update check whose result ends the sync indicator.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class SessionListFragment extends AbstractAdFragment implements IListContent.OnClickListener, View.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private final static long ONE_DAY = 24 * 60 * 60 * 1000;
    private FastScrollRecyclerView mRecyclerView;
    private List<Session> mSessionItems;
    private RecyclerView mFilterRecyclerView;
    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    /**
     * Optional outside listener; onClick calls it before the fragment handles the click itself.
     */
    private View.OnClickListener mOnClickListener;
    /**
     * Filled lazily by getFilter and set back to null in onResume, so each resume reads the filter
     * again from the DataModelManager.
     */
    private SessionFilter mFilter;
    private SessionStickyViewAdapter mSessionAdapter;
    private FilterRecyclerAdapter mFilterAdapter;
    private StickyHeaderDecoration mDecor;
    /**
     * Pending load runnable. It is set back to null only after data arrives, so loadData reuses
     * the queued instance rather than stacking new ones.
     */
    private Runnable mLoadDataTask;
    private TextView mSortButton;
    private TextView mFilterButton;
    private View mSortLayout;
    private View mFilterLayout;
    private TextView mFilterResetAllView;
    /**
     * Created by the first loadData call, on the calling thread's looper.
     */
    private Handler mHandler;

    public static SessionListFragment newInstance() {
        return new SessionListFragment();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        // Null when the activity has no fair configuration yet.
        FairConfiguration serverConfig = mainActivity.getFairConfiguration();
        return serverConfig != null ? serverConfig.getTitle("sessions") : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and the search item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_session_list, container, false);
        mRecyclerView = (FastScrollRecyclerView) v.findViewById(R.id.sessionList);
        mRecyclerView.setPopupBgColor(getHighlightColor());
        mRecyclerView.setThumbColor(getHighlightColor());
        DividerDecoration dividerDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Index 0 keeps the divider ahead of the sticky-header decoration, which setSessions
        // inserts at index 1.
        mRecyclerView.addItemDecoration(dividerDecoration, 0);
        int tintColor = getHighlightColor();

        mPlaceholderLayout = v.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = (ImageView) v.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(tintColor);
        mPlaceholderTitle = (TextView) v.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(tintColor);

        mSortButton = (TextView) v.findViewById(R.id.sort_button);
        mSortButton.setTextColor(tintColor);

        Drawable sortButtonDrawable = TintUtils.tintDrawable(getActivity(), R.drawable.ic_list_dropdown, tintColor);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, sortButtonDrawable, null);

        mFilterButton = (TextView) v.findViewById(R.id.filter_button);
        // The filter icon is tinted white, not with the highlight colour that the sort icon uses.
        Drawable filterButtonDrawable = TintUtils.tintDrawable(getActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(filterButtonDrawable, null, null, null);

        mSortLayout = v.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(tintColor);
        // Clicks are taken on the bordered layouts, not on the buttons, and onClick matches them
        // by these layout ids.
        mSortLayout.setOnClickListener(this);

        mFilterLayout = v.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(tintColor);
        mFilterLayout.setOnClickListener(this);

        mFilterRecyclerView = (RecyclerView) v.findViewById(R.id.filter_tag_list);

        mFilterResetAllView = (TextView) v.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(tintColor);
        mFilterResetAllView.setOnClickListener(this);

        FrameLayout adContainer = v.findViewById(R.id.adContainer);
        initAdView(adContainer);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.options_menu_search);
        // setupSearch connects the menu item, and typed queries come back through
        // onQueryTextChange and onEditorAction.
        setupSearch(searchMenuItem);
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error){
        // The update check can finish before the view exists or after it is gone.
        if(mRecyclerView!=null){
            String message = getMessageForPullToRefresh(error);
            mRecyclerView.syncHasFinished(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mRecyclerView!=null){
            // The pull listener is attached on every resume, so pull-down starts startSync.
            mRecyclerView.setPullDownToSyncListener(this);
        }
        // Clearing the cache makes getFilter fetch the stored filter again, which picks up changes
        // made while paused, for example in SessionFilterFragment.
        mFilter = null;
        updateSortButton();
        // Relies on onCreateView having set mFilterRecyclerView and mFilterResetAllView.
        showFilterSettings();
        loadData();
    }

    @Override
    public void onPause() {
        if (mHandler != null && mLoadDataTask != null) {
            // Drops a queued load so it cannot touch the list while paused. mLoadDataTask stays
            // set, so the next loadData posts the same runnable again.
            mHandler.removeCallbacks(mLoadDataTask);
        }
        hideLoadingProgress();
        showToolbarTitle(true);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Defers loading to the handler and keeps at most one copy queued: each call removes the
     * pending task before posting it again. For example, two fast keystrokes in search post twice,
     * and the first post is removed if it has not run yet.
     */
    protected void loadData() {
        final DataModelManager modelMgr = MesseFrankfurtApp.getDataModelManager(getActivity());
        if (modelMgr != null && mLoadDataTask == null) {
            mLoadDataTask = new Runnable() {
                @Override
                public void run() {
                    if (modelMgr != null) {
                        LinkedHashMap<String, Session> data = modelMgr.getSessions();
                        // When no data is available the task stays assigned, and a later loadData
                        // posts it again.
                        if (data != null) {
                            setSessions(getFilter().getFilteredSessions(data.values()));
                            // The "no sessions found" text is set only after a load has produced
                            // data.
                            mPlaceholderTitle.setText(getString(R.string.sessions_no_sessions_found));
                            // Releasing the task lets the next loadData build a fresh runnable.
                            mLoadDataTask = null;
                        }
                    }
                }
            };
        }
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            // Removing before the post keeps repeated calls from queuing duplicates of the same
            // task.
            mHandler.removeCallbacks(mLoadDataTask);
        }
        mHandler.post(mLoadDataTask);
    }

    /**
     * Replaces the shown list and rebuilds the adapter from it. Callers must pass a non-null list,
     * because the placeholder check reads its size.
     */
    private void setSessions(List<Session> sessions) {
        mSessionItems = sessions;
        MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView != null && app != null) {
            SessionFilter filter = getFilter();
            // Any return value of sort is not used. The adapter receives mSessionItems as sort
            // left it.
            filter.sort(mSessionItems, true);
            mSessionAdapter = new SessionStickyViewAdapter<>(app, mSessionItems, this, R.layout.list_item_session, getHighlightColor());
            // Each column that matches the sort key is hidden. Order "time" gives showLocation
            // true and showDay false, and order "location" gives the reverse.
            mSessionAdapter.setShowLocation(!"location".equals(filter.getSortOrder()));
            mSessionAdapter.setShowDay(!"time".equals(filter.getSortOrder()));
            // The old decoration is tied to the old adapter, so it is removed before its
            // replacement is added at index 1.
            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mSessionAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);
            mRecyclerView.setAdapter(mSessionAdapter);
            mSessionAdapter.setSectionsEnabled(true, false);
            // Clears headers cached from earlier data so they are rebuilt from the new adapter.
            mDecor.clearHeaderCache();
            // Runs after setAdapter, so the layout manager scrolls within the new items.
            scrollToToday(sessions);

        }
        if (mPlaceholderLayout != null) {
            // The placeholder is visible only when the list is empty.
            mPlaceholderLayout.setVisibility(mSessionItems.size() > 0 ? View.GONE : View.VISIBLE);
        }
        if (mSessionAdapter != null) {
            Log.i("ListSize", "" + mSessionAdapter.getItemCount());
        }
    }

    /**
     * Jumps to the first matching session, but only when sorted by "time" and no filter chips are
     * shown. The match is the first session for which isSameDayAndFutureTime accepts the current
     * time and its parsed start date.
     */
    private void scrollToToday(List<Session> mSessionItems) {
        if (mSessionItems!=null && mSessionItems.size()>0 && mRecyclerView!=null && "time".equals(getFilter().getSortOrder())) {
            if (mFilterAdapter==null || mFilterAdapter.getItemCount() == 0) {
                SessionFilter filter = getFilter();
                int position = 0;
                if (filter!=null){
                    Date today = Calendar.getInstance().getTime();

                    for (Session session : mSessionItems) {
                        if (session!=null){
                            if (filter.isSameDayAndFutureTime(today, session.getParsedStartDate())){
                                // indexOf returns the first element equal to the match. That is
                                // the same session unless an equal one appears earlier.
                                position = mSessionItems.indexOf(session);
                                break;
                            }
                        }
                    }
                }

                // Position 0 covers both "first item matched" and "nothing matched". In either
                // case the list stays at the top.
                if (position>0) {
                    boolean isLinearLayoutManager = mRecyclerView.getLayoutManager() instanceof LinearLayoutManager;

                    if (isLinearLayoutManager){
                        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        if (layoutManager!= null) {
                            Resources res = getResources();
                            // The offset puts the target one list-item height below the top edge.
                            // Without resources it falls back to 0, which puts the target at the
                            // very top.
                            int itemHeight = res != null ? (int) res.getDimension(R.dimen.list_item_height) : 0;
                            layoutManager.scrollToPositionWithOffset(position, itemHeight);
                        }

                    }
                }
            }
        }
    }

    /**
     * Takes the manager's shared filter when a manager exists. The fallback new SessionFilter is
     * never stored, because storeSessionFilter needs the manager.
     */
    private SessionFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataMgr = getDataModelManager();
            if (dataMgr != null) {
                mFilter = dataMgr.getSessionFilter();
            } else {
                mFilter = new SessionFilter();
            }
        }
        return mFilter;
    }

    @Override
    public void onListContentClick(IListContent item) {
        // Item clicks are forwarded to the activity only when it implements the listener.
        // Otherwise they are ignored.
        if (getActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getActivity()).onListContentClick(item);
        }
    }

    /**
     * Attribute-level clicks are ignored in this list.
     */
    @Override
    public void onListContentClick(String attr, String key, IListContent item){

    }

    @Override
    public void onClick(View view) {
        // The outside listener sees every click, including the ones handled below.
        if(mOnClickListener!=null){
            mOnClickListener.onClick(view);
        }

        int viewId = view.getId();
        if(viewId == R.id.sort_border){
            showSortDialog();
        } else if(viewId == R.id.filter_border){
            showFragment(SessionFilterFragment.class, null);
        } else if(viewId == R.id.resetAllFilterText){
            // A null item tells deleteFilter to reset all filters.
            deleteFilter(null);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }


    /**
     * The query is set on the filter and the list reloads. Unlike sort and chip changes, it is not
     * stored through the manager.
     */
    private void setQuery(String query) {
        getFilter().setQuery(query);
        loadData();
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        // The base handler runs first. Then the new order is applied and the page is tracked
        // again.
        super.onSortItemClick(item);
        setSort(item.getKey());
        trackPage(this);
    }

    /**
     * Stores the order, relabels the button and reloads, so the new sort takes effect at once.
     */
    private void setSort(String order)   {
        getFilter().setSortOrder(order);
        DataModelManager dataMgr = getDataModelManager();
        if (dataMgr != null) {
            dataMgr.storeSessionFilter();
        }
        updateSortButton();
        loadData();
    }

    /**
     * Any order other than "relevance" or "location", including null, is shown with the time
     * label.
     */
    private void updateSortButton() {
        String order = getFilter().getSortOrder();
        if (mSortButton != null) {
            if ("relevance".equals(order)) {
                mSortButton.setText(R.string.sort_relevance);
            } else if ("location".equals(order)) {
                mSortButton.setText(R.string.sort_by_location);
            } else {
                mSortButton.setText(R.string.sort_time);
            }
        }
    }

    @Override
    public String getQuery() {
        return getFilter().getQuery();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action applies the query. Returning false leaves the event to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard(v);
            setQuery(v.getText().toString());
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Runs on each keystroke. loadData's remove-then-post keeps the queued reloads down to
        // one.
        setQuery(query);
        return true;
    }

    /**
     * The keys must match the strings checked in updateSortButton, setSessions and scrollToToday.
     * The current order is marked as selected.
     */
    private void showSortDialog(){
        String sort = getFilter().getSortOrder();
        List<SortItem> items = new ArrayList<>();
        items.add(new SortItem("relevance", getString(R.string.sort_relevance), "relevance".equals(sort)));
        items.add(new SortItem("location",  getString(R.string.sort_by_location), "location".equals(sort)));
        items.add(new SortItem("time",  getString(R.string.sort_time), "time".equals(sort)));
        showSortDialog(items);
    }

    /**
     * Rebuilds the chip strip from the filter's selected items on each resume. Its item count also
     * decides whether scrollToToday may run.
     */
    private void showFilterSettings(){
        SessionFilter filter = getFilter();
        List<FilterItem> items = filter.getSelectedFilterItems();
        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        mFilterAdapter = new  FilterRecyclerAdapter(items);
        mFilterAdapter.setOnDeleteFilterListener(new FilterRecyclerAdapter.OnDeleteFilterListener(){
            @Override
            public void onDeleteFilter(FilterItem filterItem) {
                deleteFilter(filterItem);
            }
        });
        mFilterRecyclerView.setAdapter(mFilterAdapter);

        // The "reset all" link is shown only while at least one chip exists.
        mFilterResetAllView.setVisibility(items.size()==0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Null clears everything. Otherwise the matching part of the filter is unselected by type: 11
     * → session type, 8 → day, 10 → day time set to "" with the "all" label, 12 → location. Chips
     * of any other type are only removed from the strip. Removing the last chip also clears the
     * whole filter.
     */
    private void deleteFilter(FilterItem item){
        if (item == null){
            resetFilter();
        } else {
            // deselect filter item
            if (item.getFilterType() == 11){
                getFilter().setSessionTypeChecked(item.getId(), false);
            } else if (item.getFilterType() == 8){
                getFilter().setDayChecked(item.getDate(), false);
            } else if (item.getFilterType() == 10){
                getFilter().setDayTime("", getString(R.string.filter_all));
            } else if (item.getFilterType() == 12){
                getFilter().setLocationChecked(item.getId(), false);
            }

            mFilterAdapter.removeItem(item);
            if (mFilterAdapter.getItemCount() == 0){
                resetFilter();
            }
        }

        // Stores the result either way, then reloads and tracks the page.
        DataModelManager dataMgr = getDataModelManager();
        if (dataMgr != null) {
            dataMgr.storeSessionFilter();
        }

        loadData();
        trackPage(this);
    }

    /**
     * Clears the filter and the chips together, so the strip and the filter stay in step.
     */
    private void resetFilter(){
        getFilter().clear();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    @Override
    public void startSync() {
        if(mRecyclerView!=null){
            // Shows the searching message first. onCheckForUpdatesFinished ends it when
            // checkForUpdates reports back.
            mRecyclerView.startSync(getString(R.string.searching_new_content));
        }
        checkForUpdates();
    }

    @Override
    protected int getMasterTagId(){
        // The ad tag id comes from an integer resource.
        return getResources().getInteger(R.integer.ad_sessions);
    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }

}

/*
 * Shows the fair's events in a fast-scrolling list with sticky section headers, sort and filter
 * buttons, removable filter chips, search and pull-to-refresh. Each onResume drops the cached
 * filter reference, rewires the views, then calls loadData. loadData either re-renders the cached
 * event list or posts a task that reads events from DataModelManager, filters them through the
 * shared EventFilter and passes them to setEvents. setEvents sorts the list, feeds the adapter,
 * rebuilds the sticky header decoration, scrolls to today's next event and toggles the
 * placeholder. Sort changes, chip removal and search all change the EventFilter and then call
 * loadData again.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.EventStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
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

/**
 * Event list
 *
 */
public class EventListFragment extends AbstractAdFragment implements IListContent.OnClickListener,
        View.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {
    // List View
    private FastScrollRecyclerView mRecyclerView;

    // Section Adapter
    private EventStickyViewAdapter mEventAdapter;
    // Filter tag Adapter
    private FilterRecyclerAdapter mFilterAdapter;
    // Section Decorator
    private StickyHeaderDecoration mDecor;

    // Sort Button
    private TextView mSortButton;
    /**
     * Bordered area around the sort button; it carries the highlight background and its id is what
     * onClick checks to open the sort dialog.
     */
    private View mSortLayout;

    // Filter Button
    private TextView mFilterButton;
    /**
     * Bordered area around the filter button; its id is what onClick checks to open the filter
     * screen.
     */
    private View mFilterLayout;

    // Filter
    private EventFilter mFilter;

    // Filter List
    private RecyclerView mFilterRecyclerView;
    /**
     * Visible only while at least one filter item is selected; a click reaches deleteFilter(null),
     * which clears every filter.
     */
    private TextView mFilterResetAllView;

    // Placeholder Layout
    private View mPlaceholderLayout;
    /**
     * Tinted with the highlight color in onCreateView; initPlaceholderLayout can swap its image
     * and texts.
     */
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubtitle;

    // List of events
    private List<Event> mEventItems;

    /**
     * Kept from onCreateOptionsMenu so init can pass it to setupSearch on every resume; it is null
     * until the menu has been inflated.
     */
    private MenuItem mSearchMenuItem;
    /**
     * Created on the first load that needs the data model; removeCallbacks on it in onPause and
     * loadData keeps at most one load pending.
     */
    private Handler mHandler;
    /**
     * Built once and reused, so it keeps the DataModelManager and FavoriteManager captured when it
     * was first created.
     */
    private Runnable mLoadDataTask;

    /**
     * External listener that is notified of every click before this fragment's own dispatch in
     * onClick.
     */
    private View.OnClickListener mOnClickListener;

    public static EventListFragment newInstance() {
        return new EventListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        mRecyclerView = view.findViewById(R.id.eventList);
        // The fast scroller's popup bubble and thumb use the same highlight color as the buttons.
        mRecyclerView.setPopupBgColor(getHighlightColor());
        mRecyclerView.setThumbColor(getHighlightColor());

        // Divider line of recycler view
        DividerDecoration dividerDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        // Item changes do not change the RecyclerView's own size, so it can skip relayout of
        // itself.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The divider takes index 0 so the sticky header decoration, which setEvents adds at index
        // 1, comes after it in decoration order.
        mRecyclerView.addItemDecoration(dividerDecoration, 0);

        final int color = getHighlightColor();

        // Placeholder
        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        mPlaceholderSubtitle = view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubtitle.setTextColor(color);

        // Sort Button
        mSortButton = view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);
        // Dropdown arrow tinted with the highlight color and placed to the right of the sort
        // label.
        Drawable icon = TintUtils.tintDrawable(getActivity(), R.drawable.ic_list_dropdown, color);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

        // Filter Button
        mFilterButton = view.findViewById(R.id.filter_button);
        // The filter icon is tinted white and placed to the left of the filter label.
        icon = TintUtils.tintDrawable(getActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        mSortLayout = view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        mSortLayout.setOnClickListener(this);

        mFilterLayout = view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);

        // Filter settings
        mFilterRecyclerView = view.findViewById(R.id.filter_tag_list);
        mFilterResetAllView = view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        // The ad container is handed to the AbstractAdFragment base, which fills it.
        initAdView((FrameLayout) view.findViewById(R.id.adContainer));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is stored so that init can run setupSearch on it again on later resumes.
        inflater.inflate(R.menu.search_menu, menu);
        mSearchMenuItem = menu.findItem(R.id.options_menu_search);
        setupSearch(mSearchMenuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // init clears mFilter first, so updateSortButton, showFilterSettings and loadData all
        // fetch the filter again through getFilter.
        init();
        initPullDown();
        updateSortButton();
        showFilterSettings();
        adjustWindowSoftInputMode();

        // Load the actual listcontent
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a load that was posted but has not run yet, so it cannot call setEvents after
        // the fragment is paused.
        if (mHandler != null && mLoadDataTask != null) {
            mHandler.removeCallbacks(mLoadDataTask);
        }

        // Each step undoes one of the setup steps in onResume: pull-down, progress, toolbar title
        // and soft input mode.
        removePullDown();
        hideLoadingProgress();
        showToolbarTitle(true);
        resetWindowSoftInputMode();
    }

    protected void init() {
        // On the first resume mSearchMenuItem may still be null; the menu callback then calls
        // setupSearch with the real item.
        setHasOptionsMenu(true);
        setupSearch(mSearchMenuItem);

        //Reset filter
        mFilter = null;
    }


    @Override
    public String getTitle(final MainActivity activity) {
        // The title comes from the fair configuration under the "events" key; null when no
        // configuration is loaded.
        final FairConfiguration configuration = activity.getFairConfiguration();
        if (configuration != null) {
            return configuration.getTitle("events");
        }
        return null;
    }

    protected void loadData() {
        // Fast path: when events were loaded before and the filter is unchanged, the cached result
        // of the last filtering is shown again without another load.
        if (mEventItems != null && !getFilter().isModified()) {
            setEvents(mEventItems);
        } else {
            // Get a reference to the DataModelManager
            final DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());
            final FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());

            // The load task is only created when none exists yet; later calls post the same
            // instance again.
            if (dataModelManager != null && favoriteManager != null && mLoadDataTask == null) {
                mLoadDataTask = () -> {
                    // The event values are copied into a new ArrayList before filtering; when the
                    // map is null the list stays as it was.
                    final LinkedHashMap<?, Event> map = dataModelManager.getEvents();
                    if (map != null) {
                        setEvents(getFilter().getFilteredEvents(new ArrayList<>(map.values()), favoriteManager));
                        // The placeholder title is set to the "not found" text only once data has
                        // actually loaded.
                        mPlaceholderTitle.setText(getString(R.string.events_not_found));
                    }
                };
            }
            // Load the list of events
            if (mHandler == null) {
                // Handler() binds to the looper of the calling thread, here the UI thread of
                // onResume.
                mHandler = new Handler();
            } else {
                // Drops a still-pending earlier post, so quick successive calls such as typing a
                // query lead to a single load.
                mHandler.removeCallbacks(mLoadDataTask);
            }

            // Posting defers the load to a later loop pass instead of running it inside the
            // calling lifecycle or input callback.
            mHandler.post(mLoadDataTask);
        }
    }

    protected void setEvents(List<Event> events) {
        // The list is stored before the null checks, so getEvents and the fast path in loadData
        // see it even without a view.
        mEventItems = events;

        //noinspection ConstantConditions
        final MesseFrankfurtApp fairApplication = getFairApp();
        if (mRecyclerView != null && fairApplication != null) {
            final EventFilter filter = getFilter();

            // The list is sorted by the filter's current sort order before the adapter receives
            // it.
            filter.sort(mEventItems, true);

            // The adapter is created once; later calls only swap its list.
            if (mEventAdapter == null) {
                mEventAdapter = new EventStickyViewAdapter(fairApplication
                        , mEventItems
                        , this
                        , R.layout.list_item_exhibitor
                        , getHighlightColor());
            } else {
                mEventAdapter.setList(mEventItems);
            }

            // Hide the program or day in the items when the list is already sorted by it
            mEventAdapter.setShowProgram(!"program".equals(filter.getSortOrder()));
            mEventAdapter.setShowDay(!"time".equals(filter.getSortOrder()));
            // The previous sticky decoration is removed first, otherwise each reload would add one
            // more set of headers.
            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }

            mDecor = new StickyHeaderDecoration(mEventAdapter);
            // Index 1 keeps the header decoration ordered after the divider from onCreateView.
            mRecyclerView.addItemDecoration(mDecor, 1);
            setSectionsEnabled(true, false);
            // Cached header views are cleared so headers are rebuilt for the new list and sort
            // order.
            mDecor.clearHeaderCache();
            // The scroll runs before setAdapter; LinearLayoutManager keeps it as a pending
            // position and applies it on the next layout.
            scrollToToday(mEventItems);

            mRecyclerView.setAdapter(mEventAdapter);
        }

        // Show a placeholder layout when no events could be found
        if (mPlaceholderLayout != null) {
            // The placeholder shows exactly when the given list is empty, for example after a
            // search matches no event.
            mPlaceholderLayout.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Moves the list to the correct today event.
     */
    private void scrollToToday(final List<Event> events) {
        if (events != null && events.size() > 0 && mRecyclerView != null) {
            final EventFilter filter = getFilter();
            if ("time".equals(filter.getSortOrder())) {
                // Jumping to today is skipped while any filter chip is active, so a filtered list
                // stays at its top.
                if (mFilterAdapter == null || mFilterAdapter.getItemCount() == 0) {
                    final int index = getPositionByTime(events, filter);

                    // An index of 0 means no match or the first row, so no scroll is needed.
                    if (index > 0 && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            // Offset the target by the height of one list item
                            final Resources resources = getResources();
                            // A positive offset leaves one item height above the target row, so
                            // the preceding row stays visible.
                            final int offset = resources != null ? (int) resources.getDimension(R.dimen.list_item_height) : 0;
                            layoutManager.scrollToPositionWithOffset(index, offset);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loops through all events and return today's position.
     *
     * @param events The events to loop.
     * @return The position of the first event later today, or 0 if there is none.
     */
    private int getPositionByTime(final List<Event> events, final EventFilter filter) {
        // 0 is returned when no event qualifies, which scrollToToday treats as "do not scroll".
        int position = 0;

        if (filter != null) {
            final Date today = Calendar.getInstance().getTime();

            Event event = null;
            // The list is already sorted by time, so the first hit is the next event today; e.g.
            // at 14:00 with events at 10:00, 15:00 and 16:00 today the result is 1.
            for (Event currentEvent : events) {
                if (currentEvent != null && filter.isSameDayAndFutureTime(today, currentEvent.getParsedStartDate())) {
                    event = currentEvent;
                    break;
                }
            }
            if (event != null) {
                position = events.indexOf(event);
            }
        }
        return position;
    }

    public EventFilter getFilter() {
        // Fetched lazily from DataModelManager; without a manager a fresh EventFilter is used,
        // which storeEventFilter never persists.
        if (mFilter == null) {
            final DataModelManager dataModelManager = getDataModelManager();
            mFilter = dataModelManager != null ? dataModelManager.getEventFilter() : new EventFilter();
        }

        return mFilter;
    }

    @Override
    public void onListContentClick(String tableName, String tableKey, IListContent item) { //not used
    }

    @Override
    public void onListContentClick(IListContent event) {
        // The click is passed on only when the hosting activity implements the listener.
        if (getActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getActivity()).onListContentClick(event);
        }
    }

    @Override
    public void onClick(View v) {
        // The external listener runs first, then the click is dispatched by view id.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
        final int id = v.getId();
        if (id == R.id.sort_border) {
            showSortDialog();
        } else if (id == R.id.filter_border) {
            onFilterButtonPressed();
        } else if (id == R.id.resetAllFilterText) {
            // A null item tells deleteFilter to clear every filter.
            deleteFilter(null);
        }
    }

    protected void onFilterButtonPressed() {
        // The filter screen replaces this one; the next onResume reads the filter again and
        // rebuilds the chips.
        showFragment(EventFilterFragment.class, null);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    /**
     * Every query change triggers a reload, which loadData debounces through the handler.
     */
    private void setQuery(String query) {
        getFilter().setQuery(query);
        loadData();
    }

    @Override
    public String getQuery() {
        return getFilter().getQuery();
    }

    // *********************************************************************************************
    // *** EditText Query
    // *********************************************************************************************
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action applies the query; returning false lets the default editor
        // handling continue.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // hide virtual keyboard
            hideKeyboard(v);
            setQuery(v.getText().toString());
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        setQuery(newText);
        // Returning true marks the text change as handled by this fragment.
        return true;
    }

    protected void showSortDialog() {
        // The current order marks its item as selected; the three keys match the values that
        // updateSortButton and setEvents compare against.
        final String sortOrder = getFilter().getSortOrder();

        final List<SortItem> sortItems = new ArrayList<>();

        // sort by time
        sortItems.add(new SortItem("time", getString(R.string.sort_time), "time".equals(sortOrder)));

        // sort by location
        sortItems.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(sortOrder)));

        // sort by program
        sortItems.add(new SortItem("program", getString(R.string.sort_program), "program".equals(sortOrder)));

        showSortDialog(sortItems);
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        super.onSortItemClick(sortItem);
        // The sort is applied and persisted before the page is tracked again.
        setSort(sortItem.getKey());
        trackPage(this);
    }

    /**
     * Sort list by key.
     *
     * @param sortKey The key to sort by.
     */
    protected void setSort(String sortKey) {
        // The new order is persisted, the label updated, then the list reloaded and re-sorted.
        getFilter().setSortOrder(sortKey);
        final DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeEventFilter();
        }
        updateSortButton();
        loadData();
    }

    protected void updateSortButton() {
        // Get current sort order from filter
        final String sortOrder = getFilter().getSortOrder();
        if (mSortButton != null) {
            // Update button by order name
            if ("program".equals(sortOrder)) {
                mSortButton.setText(R.string.sort_program);
            } else if ("location".equals(sortOrder)) {
                mSortButton.setText(R.string.sort_by_location);
            } else { // sort by time as default
                // A null or unknown sort order falls back to the time label.
                mSortButton.setText(R.string.sort_time);
            }
        }
    }

    protected void updateSortButtonText(final int textId) {
        if (mSortButton != null) {
            mSortButton.setText(textId);
        }
    }

    // *********************************************************************************************
    // *** Filter Settings
    // *********************************************************************************************
    private void showFilterSettings() {
        // Chips are rebuilt from the filter's selected items on each resume, replacing the
        // previous adapter.
        List<FilterItem> filterList = getFilter().getSelectedFilterItems();

        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        mFilterAdapter = new FilterRecyclerAdapter(filterList);
        // Deleting a single chip goes through deleteFilter with that chip's item.
        mFilterAdapter.setOnDeleteFilterListener(item -> deleteFilter(item));
        mFilterRecyclerView.setAdapter(mFilterAdapter);
        // Reset all Filter Text
        mFilterResetAllView.setVisibility(filterList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears one criterion by the item's type code, or everything for null, then persists the
     * filter and reloads the list.
     */
    private void deleteFilter(FilterItem item) {
        if (item == null) {
            resetFilter();
        } else {
            // Filter types: 7 program, 8 day, 16 visited, 17 note, 18 photo, 19 appointment
            if (item.getFilterType() == 7) {
                getFilter().setProgramChecked(item.getId(), false);
            } else if (item.getFilterType() == 8) {
                getFilter().setDayChecked(item.getDate(), false);
            } else if (item.getFilterType() == 16) {
                getFilter().setVisited(false, null);
            } else if (item.getFilterType() == 17) {
                getFilter().setNote(false, null);
            } else if (item.getFilterType() == 18) {
                getFilter().setPhoto(false, null);
            } else if (item.getFilterType() == 19) {
                getFilter().setAppointment(false, null);
            }

            mFilterAdapter.removeItem(item);
            // Removing the last chip also clears the whole filter and hides the reset-all text.
            if (mFilterAdapter.getItemCount() == 0) {
                resetFilter();
            }
        }

        // The filter is persisted in both branches before reloading.
        final DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeEventFilter();
        }

        loadData();
        trackPage(this);
    }

    /**
     * Clears the filter criteria, empties the chip list and hides the reset-all text.
     */
    private void resetFilter() {
        getFilter().clear();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    // *********************************************************************************************
    // *** PullToRefresh
    // *********************************************************************************************
    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        // Overridable hook that supplies the listener installed by initPullDown.
        return this;
    }

    protected void initPullDown() {
        if (mRecyclerView != null) {
            mRecyclerView.setPullDownToSyncListener(getPullDownToSyncListener());
        }
    }

    protected void removePullDown() {
        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }
    }

    @Override
    public void startSync() {
        // The spinner shows its message first; onCheckForUpdatesFinished later ends it.
        startRecyclerViewSync(getString(R.string.searching_new_content));
        checkForUpdates();
    }

    protected void startRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(message);
        }
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // The end message is derived from the update error, if any.
        finishRecyclerViewSync(getMessageForPullToRefresh(error));
    }

    protected void finishRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.syncHasFinished(message);
        }
    }

    protected List<Event> getEvents() {
        return mEventItems;
    }

    public EventStickyViewAdapter getAdapter() {
        return mEventAdapter;
    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id for this screen comes from an integer resource.
        return getResources().getInteger(R.integer.ad_events);
    }

    protected void initPlaceholderLayout(final int drawableId, final int titleId, final int subTitleId) {
        if (mPlaceholderLayout != null && mPlaceholderImage != null && mPlaceholderTitle != null && mPlaceholderSubtitle != null) {
            mPlaceholderImage.setImageResource(drawableId);
            mPlaceholderTitle.setText(titleId);
            // -1 means no subtitle, so the subtitle view is hidden instead of set.
            if (subTitleId != -1) {
                mPlaceholderSubtitle.setVisibility(View.VISIBLE);
                mPlaceholderSubtitle.setText(subTitleId);
            } else {
                mPlaceholderSubtitle.setVisibility(View.GONE);
            }
        }
    }

    protected void showPlaceholderLayout() {
        if (mPlaceholderLayout != null) {
            mPlaceholderLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePlaceholderLayout() {
        if (mPlaceholderLayout != null) {
            mPlaceholderLayout.setVisibility(View.GONE);
        }
    }

    protected void setSectionsEnabled(boolean enable, boolean showHeader) {
        // Does nothing until setEvents has created the adapter.
        if (mEventAdapter != null) {
            mEventAdapter.setSectionsEnabled(enable, showHeader);
        }
    }
}

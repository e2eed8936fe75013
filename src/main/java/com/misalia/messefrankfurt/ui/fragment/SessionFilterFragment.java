/*
 * Shows a two-level filter screen for sessions. With no parent item it lists four summary rows:
 * category, day, time and location. Tapping a row pushes a new instance whose parent is that row,
 * and that instance lists the selectable values. Tapping a value updates the SessionFilter taken
 * from the data model and refreshes the list in place. The parent item survives recreation as JSON
 * in the saved state. The apply button stores the filter through the data model and pops back to
 * SessionTabsFragment.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SessionFilterFragment extends AbstractBaseFragment implements FilterItem.OnClickListener, View.OnClickListener {

    /**
     * Bundle key holding the parent FilterItem as JSON; it is written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String KEY_PARENT_FILTER_ITEM = "KEY_PARENT_FILTER_ITEM";

    private static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";

    /**
     * Filled lazily by getFilter and then reused for the life of this instance.
     */
    private SessionFilter mFilter;

    private String mTitle;

    /**
     * Null means this instance is the root level showing the summary rows; otherwise it decides
     * which value list updateFilterList builds.
     */
    private FilterItem mParentFilterItem;

    /**
     * The list currently handed to the adapter.
     */
    private List<FilterItem> mFilterItems;

    private FilterItemRecyclerViewAdapter mAdapter;

    private TextView mFilterApplyButton;

    private RecyclerView mFilterList;

    /**
     * Built once per instance. Its items' checked flags are set at build time and then flipped in
     * place by clicks, so the cached items and the filter stay in step.
     */
    private List<FilterItem> mSessionTypeFilterList;

    /**
     * Cached the same way as the session type list, with the same in-place updates on click.
     */
    private List<FilterItem> mLocationFilterList;

    public static SessionFilterFragment newInstance() {
        return new SessionFilterFragment();
    }

    public SessionFilterFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save filter item as Json format.
        if (outState != null && mParentFilterItem != null) {
            // Only the parent item is saved; the title and value lists are rebuilt from it.
            outState.putString(KEY_PARENT_FILTER_ITEM, GsonUtils.getInstance().toJson(mParentFilterItem));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parent already given through setFilter wins over the saved one, so restoring never
        // overwrites an explicit choice.
        if (savedInstanceState != null && mParentFilterItem == null) {
            // if Json value is not empty, convert Json string to FilterItem instance.
            String itemJson = savedInstanceState.getString(KEY_PARENT_FILTER_ITEM, null);
            if (!TextUtils.isEmpty(itemJson)) {
                mParentFilterItem = GsonUtils.getInstance().fromJson(itemJson, FilterItem.class);
                if (mParentFilterItem != null) {
                    // The title is restored along with the item so getTitle keeps showing the
                    // parent's name after recreation.
                    mTitle = mParentFilterItem.getName();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exhibitor_filter, container, false);
        int highlightColor = getHighlightColor();
        mFilterApplyButton = (TextView) view.findViewById(R.id.filterApplyButton);
        mFilterApplyButton.setBackgroundColor(highlightColor);
        mFilterApplyButton.setOnClickListener(this);

        final DividerDecoration divider = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mFilterList = (RecyclerView) view.findViewById(R.id.filterList);
        mFilterList.setHasFixedSize(true);
        mFilterList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mFilterList.addItemDecoration(divider);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh adapter on every resume means the root summaries pick up choices made in a child
        // screen after it is popped.
        updateFilterList(true);
    }

    public FilterItem getCurrentFilterItem() {
        return mParentFilterItem;
    }

    /**
     * Picks the items from the parent item, then either builds a new adapter or swaps items into
     * the existing one. The new adapter is used when createNewAdapter is true or no adapter exists
     * yet.
     */
    private void updateFilterList(boolean createNewAdapter) {
        MesseFrankfurtApp app = getFairApp();
        if (app == null) {
            return;
        }

        final FilterItem parentItem = getCurrentFilterItem();
        int parentItemType = -1;
        if (parentItem != null) {
            parentItemType = parentItem.getViewType();
        }

        if (parentItem == null) {
            // At root level the list is the four summary rows with their current selection text.
            mFilterItems = getFilterTypes();
        } else if (1 == parentItemType) {
            int parentFilterType = parentItem.getFilterType();
            String parentItemId = null;
            if (1 == parentItemType) {
                parentItemId = parentItem.getId();
            }
            // Filter type 11 maps to session types, 8 to days, 10 to time of day and 12 to
            // locations; the same pairs are used in onFilterItemClick and getFilterTypes.
            if (11 == parentFilterType) {
                mFilterItems = getSessionTypeList();
            } else if (8 == parentFilterType) {
                mFilterItems = getDayFilterList();
            } else if (10 == parentFilterType) {
                mFilterItems = getDayTimeFilterList();
            } else if (12 == parentFilterType) {
                mFilterItems = getLocationList();
            }
        } else if (2 == parentItemType) {
            // A parent of view type 2 is only forced to checked; the shown list is left unchanged.
            if (!parentItem.isChecked()) {
                parentItem.setChecked(!parentItem.isChecked());
            }
        }

        if (mAdapter == null || mFilterList == null || createNewAdapter) {
            mAdapter = new FilterItemRecyclerViewAdapter(app, mFilterItems, this, R.layout.list_item_filter, getHighlightColor());
            mFilterList.setAdapter(mAdapter);
        } else {
            // Keeps the existing adapter and scroll position; used after a value click.
            mAdapter.setItems(mFilterItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects distinct non-empty categories of top-level sessions only, meaning those with a null
     * parent id. Order is first-seen, then sorted by FilterItem's own ordering. For example,
     * categories Talk, Panel, Talk give two items. With zero or one session the list stays empty.
     */
    private List<FilterItem> getSessionTypeList() {
        if (mSessionTypeFilterList == null) {
            mSessionTypeFilterList = new ArrayList<>();

            final DataModelManager dataModel = getDataModelManager();
            LinkedHashMap<String, Session> sessions = null;
            if (dataModel != null) {
                sessions = dataModel.getSessions();
            }

            Set<String> filterValues = new LinkedHashSet<>();
            if (sessions != null && sessions.size() > 1) {
                for (Session session : sessions.values()) {
                    if (session.getParentId() == null) {
                        String category = session.getCategory();
                        if (!TextUtils.isEmpty(category)) {
                            if (filterValues.add(category)) {
                                mSessionTypeFilterList.add(new FilterItem(category, 2,
                                        11, category, getFilter().isSessionTypeChecked(category)));
                            }
                        }
                    }
                }
            }

            Collections.sort(mSessionTypeFilterList);
        }

        return mSessionTypeFilterList;
    }

    /**
     * Rebuilt on every call, so each day's checked state always comes from the filter. The list is
     * empty unless there are at least two session days.
     */
    private List<FilterItem> getDayFilterList() {
        List<FilterItem> filterList = new ArrayList<>();

        final DataModelManager dataModel = getDataModelManager();
        List<Date> sessionDays = null;
        if (dataModel != null) {
            sessionDays = dataModel.getSessionDays(null);
        }

        if (sessionDays != null && sessionDays.size() > 1) {
            Locale locale;
            for (Date day : sessionDays) {
                locale = Locale.getDefault();
                String displayDay = EventFilter.formatDay(day, locale);
                FilterItem filterItem = new FilterItem(displayDay, 2, 8, day);
                filterItem.setChecked(this.getFilter().isDayChecked(day));
                filterList.add(filterItem);
            }
        }

        return filterList;
    }

    /**
     * Three fixed entries, each checked according to whether the filter reports its id as the
     * current time of day.
     */
    private List<FilterItem> getDayTimeFilterList() {
        List<FilterItem> filterList = new ArrayList<>();

        String showAll = getString(R.string.sessions_search_criteria_show_all);
        String am = getString(R.string.sessions_search_criteria_time_am);
        String pm = getString(R.string.sessions_search_criteria_time_pm);

        filterList.add(new FilterItem(showAll, 2, 10, "", getFilter().isDayTime("")));
        filterList.add(new FilterItem(am, 2, 10, "am", getFilter().isDayTime("am")));
        filterList.add(new FilterItem(pm, 2, 10, "pm", getFilter().isDayTime("pm")));

        return filterList;
    }

    /**
     * Unlike session types, this includes every session, child sessions too. It keeps distinct
     * non-empty locations, sorted after collection, and stays empty with fewer than two sessions.
     */
    private List<FilterItem> getLocationList() {
        if (mLocationFilterList == null) {
            mLocationFilterList = new ArrayList<>();

            final DataModelManager dataModel = getDataModelManager();
            LinkedHashMap<String, Session> sessions = null;
            if (dataModel != null) {
                sessions = dataModel.getSessions();
            }

            Set<String> filterValues = new LinkedHashSet<>();
            if (sessions != null && sessions.size() > 1) {
                for (Session session : sessions.values()) {
                    String location = session.getLocation();
                    if (!TextUtils.isEmpty(location)) {
                        if (filterValues.add(location)) {
                            mLocationFilterList.add(new FilterItem(location, 2,
                                    12, location, getFilter().isLocationChecked(location)));
                        }
                    }
                }
            }

            Collections.sort(mLocationFilterList);
        }

        return mLocationFilterList;
    }

    @Override
    public int getFragmentType() {
        // The root level is shown as a modal; child levels report type 2.
        if (mParentFilterItem == null) {
            return TYPE_MODAL;
        }
        return 2;
    }

    @Override
    public void onFilterItemClick(FilterItem item) {
        int itemType = -1;
        if (item != null) {
            itemType = item.getViewType();
        }

        int itemTypeValue = -1;
        if (item != null) {
            itemTypeValue = item.getFilterType();
        }

        if (itemType == 1) {
            // Tapping the row that is already this screen's parent does nothing; any other row
            // opens a child screen with that row as parent.
            if (item != getCurrentFilterItem()) {
                SessionFilterFragment fragment = SessionFilterFragment.newInstance();
                fragment.setFilter(item);
                showFragment(fragment);
            }
        } else if (itemType == 2) {
            SessionFilter filter = getFilter();
            if (itemTypeValue == 10) {
                // Time of day is set rather than toggled, so tapping the same entry twice leaves
                // it selected.
                filter.setDayTime(item.getId(), item.getName());
            } else if (itemTypeValue == 11) {
                // The item and the filter are flipped together because the cached lists keep this
                // same item for later refreshes.
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                filter.setSessionTypeChecked(item.getId(), checked);
            } else if (itemTypeValue == 12) {
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                filter.setLocationChecked(item.getId(), checked);
            } else if (itemTypeValue == 8) {
                // Days are toggled only in the filter. The day list is rebuilt on the refresh
                // below, so the new item picks up the state.
                filter.setDayChecked(item.getDate(), !filter.isDayChecked(item.getDate()));
            }

            // False keeps the current adapter and only swaps its items.
            updateFilterList(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Builds the root summary rows. The value lists are fetched only for their sizes, which serve
     * as totals in the count text; this also fills the session type and location caches.
     */
    public List<FilterItem> getFilterTypes() {
        List<FilterItem> list = new ArrayList<>();

        SessionFilter filter = getFilter();
        if (filter != null) {
            FilterItem item = new FilterItem(getString(R.string.sessions_search_criteria_category), 1,
                    11, (String) null);
            item.setValue(buildValue(getFilter().getSelectedSessionTypes(), getSessionTypeList().size()));
            list.add(item);

            item = new FilterItem(getString(R.string.sessions_search_criteria_day), 1,
                    8, (String) null);
            item.setValue(buildValue(getFilter().getSelectedDays(Locale.getDefault()), getDayFilterList().size()));
            list.add(item);

            item = new FilterItem(getString(R.string.sessions_search_criteria_time), 1,
                    10);
            // Time of day uses the filter's own display text instead of buildValue.
            item.setValue(filter.getDayTimeDisplay());
            list.add(item);

            item = new FilterItem(getString(R.string.sessions_search_criteria_location), 1,
                    12, (String) null);
            item.setValue(buildValue(getFilter().getSelectedLocations(), getLocationList().size()));
            list.add(item);
        }

        return list;
    }

    /**
     * Turns a selection into summary text. Null or empty gives the "all" string and one item gives
     * that item itself. Otherwise it formats a count with a total, for example 3 selected out of
     * size 7.
     */
    private String buildValue(Set<String> items, int size) {
        if (items == null || items.size() == 0) {
            return getString(R.string.filter_all);
        } else if (items.size() == 1) {
            return items.iterator().next();
        } else {
            return getString(R.string.sessions_search_criteria_y_of_y, items.size(), size);
        }
    }

    /**
     * Uses the data model's filter when one is available, so every screen level edits the same
     * object; otherwise a new SessionFilter is created once and cached.
     */
    public SessionFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataModel = getDataModelManager();
            if (dataModel != null) {
                mFilter = dataModel.getSessionFilter();
            } else {
                mFilter = new SessionFilter();
            }
        }

        return mFilter;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filterApplyButton) {
            onApplyFilter();
        }
    }

    private void onApplyFilter() {
        SessionFilter filter = getFilter();
        applyFilter(filter);
        // Returns to the sessions tab screen, dropping every filter level above it.
        popToFragment(SessionTabsFragment.class);
    }

    private void applyFilter(SessionFilter filter) {
        final DataModelManager dataModel = getDataModelManager();
        // Nothing is stored when no data model is available.
        if (dataModel != null) {
            dataModel.storeSessionFilter();
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        // A non-empty parent name becomes the title; otherwise the default filter title is used.
        if (mTitle != null && !mTitle.isEmpty()) {
            return mTitle;
        }
        return activity.getString(R.string.exhibitor_filter_title);
    }

    public void setFilter(FilterItem item) {
        mParentFilterItem = item;
        // A null item clears the parent but keeps any earlier title.
        if (mParentFilterItem != null) {
            mTitle = mParentFilterItem.getName();
        }
    }
}

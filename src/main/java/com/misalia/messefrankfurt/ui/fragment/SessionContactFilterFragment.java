/*
 * Two-level filter screen for session contacts. With no parent item it lists two entries, company
 * and country, each summarising the current selection. Tapping one opens a new instance of this
 * fragment via setFilter with that entry as parent; that instance lists the distinct companies or
 * country codes gathered from all session contacts. Tapping a value toggles it in the
 * SessionContactFilter obtained from DataModelManager and refreshes the list. The apply button
 * stores the filter and pops back to SessionTabsFragment. The parent item is saved as Gson JSON so
 * it survives recreation.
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
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows filter options for session contacts, including:
 * Company and Country.
 */
public class SessionContactFilterFragment extends AbstractBaseFragment implements
        FilterItem.OnClickListener,
        View.OnClickListener {

    private static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";
    private static final String KEY_PARENT_FILTER_ITEM = "KEY_PARENT_FILTER_ITEM";

    private RecyclerView mFilterList;
    private TextView mFilterApplyButton;
    private FilterItemRecyclerViewAdapter mAdapter;
    /**
     * Items currently bound to the adapter: either the two top-level entries or one value list.
     */
    private List<FilterItem> mFilterItems;
    /**
     * Null on the top-level screen; otherwise the entry whose values this instance lists.
     */
    private FilterItem mParentFilterItem;
    private ArrayList<String> markedList;

    /**
     * Lazily fetched by getFilter; it is shared with DataModelManager when one is available.
     */
    private SessionContactFilter mFilter;
    private String mTitle;
    /**
     * Value lists built once per fragment instance and reused, so toggled items keep their checked
     * state across refreshes.
     */
    private ArrayList<FilterItem> mCompanyFilterList;
    private ArrayList<FilterItem> mCountryFilterList;

    public static SessionContactFilterFragment newInstance() {
        SessionContactFilterFragment fragment = new SessionContactFilterFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only sub-level screens have state to save.
        if (outState != null && mParentFilterItem != null) {
            GsonUtils gson = GsonUtils.getInstance();
            outState.putString(KEY_PARENT_FILTER_ITEM, gson.toJson(mParentFilterItem));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parent item already set through setFilter takes precedence over the saved one. mTitle
        // is taken from the restored parent.
        if (savedInstanceState != null && mParentFilterItem == null) {
            GsonUtils gson = GsonUtils.getInstance();
            String serialized = savedInstanceState.getString(KEY_PARENT_FILTER_ITEM, null);
            if (!TextUtils.isEmpty(serialized)) {
                mParentFilterItem = gson.fromJson(serialized, FilterItem.class);
                if (mParentFilterItem != null) {
                    mTitle = mParentFilterItem.getName();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exhibitor_filter, container, false);

        int primaryColor = getHighlightColor();

        mFilterApplyButton = (TextView) view.findViewById(R.id.filterApplyButton);
        // The apply button is tinted with the fair's highlight colour.
        mFilterApplyButton.setBackgroundColor(primaryColor);
        mFilterApplyButton.setOnClickListener(this);

        RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mFilterList = (RecyclerView) view.findViewById(R.id.filterList);
        mFilterList.setHasFixedSize(true);
        mFilterList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mFilterList.addItemDecoration(itemDecoration);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the adapter from scratch.
        updateFilterList(true);
    }

    public FilterItem getCurrentFilterItem() {
        return mParentFilterItem;
    }

    //===========================================================================================
    //  Update list of filter items based on the parent filter item
    // when (needCreateNewAdapter==true or mAdapter==null or mFilterList==null) does create new one
    //===========================================================================================
    private void updateFilterList(boolean needCreateNewAdapter) {

        MesseFrankfurtApp app = getFairApp();
        if (app == null) return;

        FilterItem filterItem = getCurrentFilterItem();
        // Stays -1 when this is the top-level screen.
        int filterLevel = -1;
        if (filterItem != null) {
            filterLevel = filterItem.getViewType();
        }

        if (filterItem == null) {
            mFilterItems = getFilterTypes();
        } else {
            // View type 1 marks a top-level entry; its filter type selects which value list to
            // show (13 for companies, 14 for countries). Any other type leaves mFilterItems
            // unchanged.
            if (1 == filterLevel) {
                int filterType = filterItem.getFilterType();
                if (1 == filterLevel) {
                    filterItem.getId();
                }
                if (13 == filterType) {
                    mFilterItems = getCompanyList();
                } else if (14 == filterType) {
                    mFilterItems = getCountryList();
                }
            } else if (2 == filterLevel) {
                // A view-type-2 parent is forced to checked and the item list is not changed.
                if (!filterItem.isChecked()) {
                    filterItem.setChecked(!filterItem.isChecked());
                }
            }
        }

        // A new adapter is made when requested or when none exists; otherwise the existing adapter
        // gets the new items and is redrawn.
        if (mAdapter == null || mFilterList == null || (needCreateNewAdapter == true)) {

            mAdapter = new FilterItemRecyclerViewAdapter(app, mFilterItems, this, R.layout.list_item_filter, getHighlightColor());
            mFilterList.setAdapter(mAdapter);

        } else {
            mAdapter.setItems(mFilterItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one item per distinct non-empty company, skipping repeats with a HashSet. For
     * example, contacts with "A", "A", "" and "B" give two items, A and B. Each item's id and name
     * are the company name, and its checked state comes from the filter. The list is sorted by
     * FilterItem's natural ordering.
     */
    private List<FilterItem> getCompanyList() {
        if (mCompanyFilterList == null) {
            mCompanyFilterList = new ArrayList<>();
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                Set<String> companySet = new HashSet<>();
                for (SessionContact contact : dataModelManager.getSessionContacts().values()) {
                    String company = contact.getCompany();
                    if (TextUtils.isEmpty(company) || companySet.contains(company)) continue;
                    companySet.add(company);
                    boolean chk = getFilter().isCompanyChecked(company);
                    FilterItem item = new FilterItem(company, 2, 13, company, chk);
                    mCompanyFilterList.add(item);
                }
            }
            Collections.sort(mCompanyFilterList);
        }
        return mCompanyFilterList;
    }

    /**
     * Countries are de-duplicated by ISO code. The display name comes from the first contact seen
     * with that code, and the id is the code, so the filter records codes rather than names.
     */
    private List<FilterItem> getCountryList() {
        if (mCountryFilterList == null) {
            mCountryFilterList = new ArrayList<>();
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                Set<String> countrySet = new HashSet<>();
                for (SessionContact contact : dataModelManager.getSessionContacts().values()) {
                    String countryIso = contact.getCountryIso();
                    if (TextUtils.isEmpty(countryIso) || countrySet.contains(countryIso)) continue;
                    countrySet.add(countryIso);
                    boolean chk = getFilter().isCountryChecked(countryIso);
                    FilterItem item = new FilterItem(contact.getCountry(), 2, 14, countryIso, chk);
                    mCountryFilterList.add(item);
                }
            }
            Collections.sort(mCountryFilterList);
        }
        return mCountryFilterList;
    }

    public int getBgColor() {
        return getResources().getColor(R.color.white);
    }

    @Override
    public int getFragmentType() {
        // The top-level screen is modal; value screens are sub-screens.
        return mParentFilterItem == null ? TYPE_MODAL : TYPE_SUB;
    }

    @Override
    public void onFilterItemClick(FilterItem item) {
        // A null item maps to -1 and matches no case.
        int filterType = item != null ? item.getViewType() : -1;
        int subType = item != null ? item.getFilterType() : -1;

        switch (filterType) {
            case 2: {
                SessionContactFilter filter = getFilter();
                if (subType == 13) {
                    // Toggles the item, then writes the new state into the filter under the item's
                    // id. updateFilterList(false) then reuses the adapter.
                    item.setChecked(!item.isChecked());
                    filter.setCompanyChecked(item.getId(), item.isChecked());
                } else if (subType == 14) {
                    item.setChecked(!item.isChecked());
                    filter.setCountryChecked(item.getId(), item.isChecked());
                }
                updateFilterList(false);
            }
            break;
            case 1:
            case 0:
                // Entries at view type 0 or 1 open a child filter screen, unless the tapped item
                // is already this screen's parent.
                if (item != getCurrentFilterItem()) {
                    SessionContactFilterFragment fragment = SessionContactFilterFragment.newInstance();
                    fragment.setFilter(item);
                    showFragment(fragment);
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = super.onBackPressed();
        return result;
    }

    //get topmost filter items
    public List<FilterItem> getFilterTypes() {
        List<FilterItem> types = new ArrayList<>();

        if (getFilter() != null) {
            FilterItem item;

            // Top-level entries carry view type 1, filter type 13 or 14 and no id. These calls
            // also build and cache the value lists, which are needed here for the totals.
            item = new FilterItem(getString(R.string.referent_company), 1, 13, (String) null);
            item.setValue(buildValue(getFilter().getCheckedCompanies(), getCompanyList().size()));
            types.add(item);

            item = new FilterItem(getString(R.string.filter_country), 1, 14, (String) null);
            item.setValue(buildValue(getFilter().getCheckedCountries(), getCountryList().size()));
            types.add(item);
        }
        return types;
    }

    private String buildValue(Set<String> list, int total) {
        // Nothing checked shows the "all" text; one checked shows that value as stored in the
        // filter; otherwise the string is formatted with the count and the total. For example, 3
        // checked out of 10 companies gives 3 and 10.
        if (list == null || list.size() == 0) {
            return getString(R.string.filter_all);
        } else if (list.size() == 1) {
            return list.iterator().next();
        } else {
            return getString(R.string.sessions_search_criteria_y_of_y, list.size(), total);
        }
    }

    private SessionContactFilter getFilter() {
        // Without a DataModelManager, a fresh filter is created that belongs to this fragment
        // only.
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                mFilter = dataModelManager.getSessionContactFilter();
            } else {
                mFilter = new SessionContactFilter();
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
        // Persists through DataModelManager.storeSessionContactFilter, then returns to the
        // sessions tabs.
        applyFilter(getFilter());
        popToFragment(SessionTabsFragment.class);
    }

    private void applyFilter(SessionContactFilter filter) {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeSessionContactFilter();
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Falls back to the generic filter title on the top-level screen, or when the parent has
        // no name.
        if (mTitle == null || mTitle.isEmpty()) {
            return activity.getString(R.string.exhibitor_filter_title);
        } else {
            return mTitle;
        }
    }

    public void setFilter(FilterItem item) {
        // Must be called before the fragment is created so onCreate skips restoring from the saved
        // state; the title comes from the item's name.
        mParentFilterItem = item;
        if (mParentFilterItem != null) {
            mTitle = item.getName();
        }
    }

}

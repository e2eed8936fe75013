/*
 * Drives the exhibitor filter screens: a root page lists the filter kinds, and tapping a navigable
 * row pushes another instance of this fragment, set up through setFilter, that lists the choices
 * for that kind (product categories, halls, countries, specials or parallel fairs). Each list is
 * rebuilt from the ExhibitorFilter obtained from the DataModelManager, so a tap on a checkable row
 * changes that filter first and then redraws the list through updateFilterList. The apply button
 * stores the filter and pops back to the exhibitor list, while pressing back on the root page
 * drops the manager's filter. The parent item, as JSON, and the search mode survive recreation as
 * saved state.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.content.Context;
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
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.ParallelFairFilterModel;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExhibitorFilterFragment extends AbstractBaseFragment implements FilterItem.OnClickListener, View.OnClickListener {

    /**
     * Bundle keys for the parent item and the search mode; both are written only when a parent
     * item exists.
     */
    private static final String KEY_PARENT_FILTER_ITEM = "KEY_PARENT_FILTER_ITEM";
    private static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";

    private FilterItemRecyclerViewAdapter mAdapter;

    private StickyHeaderDecoration mStickyDecoration;

    private RecyclerView mFilterList;
    /**
     * Ids of the ancestors of the filter's selected category, filled by buildMarkedCategoryList
     * and used to mark the rows on the path to that selection.
     */
    private ArrayList<String> markedList;

    /**
     * Used to highlight the Apply button by changing the background color
     */
    private TextView mFilterApplyButton;

    /**
     * Row that opened this page; null on the root page, which decides both the list content and
     * getFragmentType.
     */
    private FilterItem mParentFilterItem;

    /**
     * items shown in the filter list
     */
    private List<FilterItem> mFilterItems;

    /**
     * Filter being edited, fetched lazily by getFilter and changed in place by the toggles in
     * onFilterItemClick.
     */
    private ExhibitorFilter mFilter;

    private String mTitle;
    /**
     * Kept across recreation together with the parent item.
     */
    private int mSearchMode = 1;

    public static ExhibitorFilterFragment newInstance() {
        ExhibitorFilterFragment fragment = new ExhibitorFilterFragment();

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Root pages save nothing, so a recreated root page has no parent item and shows the
        // filter kinds again.
        if (mParentFilterItem != null) {
            outState.putString(KEY_PARENT_FILTER_ITEM, GsonUtils.getInstance().toJson(mParentFilterItem));
            outState.putInt(KEY_SEARCH_MODE, mSearchMode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only when no parent was set already, so an item given through setFilter before
        // onCreate wins over the saved one.
        if (savedInstanceState != null && mParentFilterItem == null) {
            String stateTypeDate = savedInstanceState.getString(KEY_PARENT_FILTER_ITEM, null);
            if (!TextUtils.isEmpty(stateTypeDate)) {
                mParentFilterItem = GsonUtils.getInstance().fromJson(stateTypeDate, FilterItem.class);
                if (mParentFilterItem != null) {
                    mTitle = mParentFilterItem.getName();
                }
            }

            if (savedInstanceState.containsKey(KEY_SEARCH_MODE)) {
                mSearchMode = savedInstanceState.getInt(KEY_SEARCH_MODE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exhibitor_filter, container, false);

        int highlightColor = getHighlightColor();

        mFilterApplyButton = (TextView) view.findViewById(R.id.filterApplyButton);
        mFilterApplyButton.setBackgroundColor(highlightColor);
        mFilterApplyButton.setOnClickListener(this);

        mFilterList = (RecyclerView) view.findViewById(R.id.filterList);
        mFilterList.setHasFixedSize(true);
        mFilterList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The divider needs a context; when added here it is the first decoration, at position 0.
        if (getContext() != null) {
            DividerDecoration didiverDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();

            mFilterList.addItemDecoration(didiverDecoration);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a fresh adapter, so the list reflects filter changes made on child
        // pages.
        updateFilterList(true);
    }

    public FilterItem getCurrentFilterItem() {
        return mParentFilterItem;
    }

    /**
     * Chooses the rows from the parent item: none gives the root filter kinds, view type 0 or 1
     * gives the choice list for its filter type, and a checkable parent (view type 2) is only
     * checked while the rows stay as they were. With reset, or without an adapter, it builds a new
     * adapter and sticky header; otherwise it swaps the rows into the existing adapter.
     */
    private void updateFilterList(boolean reset) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            FilterItem filterItem = getCurrentFilterItem();
            int viewType = filterItem != null ? filterItem.getViewType() : -1;

            if (filterItem == null) {
                mFilterItems = getFilterTypes();
            } else if (0 == viewType || 1 == viewType) {
                // The ancestor ids are rebuilt before each list so the markers follow the current
                // selection.
                buildMarkedCategoryList();

                //navigate to selected Filter
                int filterType = filterItem.getFilterType();
                // Only a category row with children (view type 1) passes its own id; a view type 0
                // row passes null, which getCategoryList then uses as the parent id.
                String itemId = 1 == viewType ? filterItem.getId() : null;

                if (2 == filterType) {
                    mFilterItems = getCategoryList(itemId, getFilter().getCategoryId());
                } else if (3 == filterType) {
                    mFilterItems = getLocationList(getFilter().getLocation(), getContext());
                } else if (4 == filterType) {
                    mFilterItems = getCountryList(getFilter().getCountryISO3());
                } else if (5 == filterType) {
                    mFilterItems = getSpecialList(getFilter().getSpecialId());
                } else if (9 == filterType) {
                    mFilterItems = getParallelFairs(getFilter().getParallelFairs());
                }
            } else if (2 == viewType && !filterItem.isChecked()) {
                filterItem.setChecked(!filterItem.isChecked());
            }
            //create a fresh adapter and view
            if (mAdapter == null || mFilterList == null || reset) {
                mAdapter = new FilterItemRecyclerViewAdapter(
                        app,
                        mFilterItems,
                        this,
                        R.layout.list_item_filter,
                        getHighlightColor());
                mFilterList.setAdapter(mAdapter);

                // The old sticky decoration is removed first so headers are not drawn twice after
                // a reset.
                if (mStickyDecoration != null) {
                    mFilterList.removeItemDecoration(mStickyDecoration);
                }
                mStickyDecoration = new StickyHeaderDecoration(mAdapter);
                // Inserted at position 1, after the divider added in onCreateView.
                mFilterList.addItemDecoration(mStickyDecoration, 1);
            } else {
                mAdapter.setItems(mFilterItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lists the children of the given category after an "all" row whose id is the parent id
     * itself, so toggling it hands the parent id to toggleCategory. A child is selected when its
     * id equals the filter's category id, and marked when it is an ancestor of that selection or
     * is itself selected and has children. Children with children get view type 1 and open a
     * deeper page; leaves get view type 2 and are toggled.
     */
    private List<FilterItem> getCategoryList(String parentFilterItemId, String filterCategoryId) {
        List<FilterItem> items = new ArrayList<>();

        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            Category category = dataModelManager.getCategory(parentFilterItemId);
            if (category != null) {

                // Example: with parent "P" and filter category "P", the "all" row starts checked
                // and no child does.
                boolean isAllSelected = TextUtils.equals(filterCategoryId, parentFilterItemId);

                FilterItem allProducts = new FilterItem(category.getName(), 2, 2, parentFilterItemId, isAllSelected, false);
                allProducts.setDisplayName(getString(R.string.filter_all));
                items.add(allProducts);

                for (Category child : category.getChilds()) {
                    boolean selected = false;
                    if (!TextUtils.isEmpty(filterCategoryId) && filterCategoryId.equals(child.getId())) {
                        selected = true;
                    }

                    boolean isMarked = isFilterMarked(child.getId());
                    if (selected && child.hasChilds()) {
                        isMarked = true;
                    }

                    int viewType = child.hasChilds() ? 1 : 2;
                    items.add(new FilterItem(child.getName(), viewType, 2, child.getId(), selected, isMarked));
                }
            }
        }

        return items;
    }

    /**
     * Walks upward from the filter's category through getParentId, collecting each parent id but
     * not the selected id itself. Example: selected C with parent B, B with parent A and A with a
     * null parent gives [B, A, null]; the walk stops at a null id or at an id the manager returns
     * no category for.
     */
    private void buildMarkedCategoryList() {

        if (markedList == null) {
            markedList = new ArrayList<>();
        } else {
            markedList.clear();
        }

        DataModelManager dataModelManager = getDataModelManager();

        if (getFilter() != null) {
            String categoryId = getFilter().getCategoryId();
            Category category;
            while (categoryId != null) {
                category = dataModelManager.getCategory(categoryId);
                if (category != null) {
                    categoryId = category.getParentId();
                    if (!markedList.contains(categoryId)) {
                        markedList.add(categoryId);
                    }
                } else {
                    categoryId = null;
                }
            }
        }
    }

    private boolean isFilterMarked(String categoryId) {

        // Builds the list on first use if no page built it yet.
        if (markedList == null) {
            buildMarkedCategoryList();
        }

        return markedList.contains(categoryId);
    }

    /**
     * Country rows are sorted by FilterItem's own ordering, then the "all" row with a null id goes
     * on top, checked when no country is selected. The manager is asked for the countries with a
     * flag telling whether no country is selected.
     */
    private List<FilterItem> getCountryList(String countryISO3) {
        List<FilterItem> items = new ArrayList<>();

        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            Map<String, String> countries = dataModelManager.getExhibitorCountryList(TextUtils.isEmpty(countryISO3));
            for (Map.Entry<String, String> country : countries.entrySet()) {
                boolean selected = false;
                if (!TextUtils.isEmpty(countryISO3) && countryISO3.equals(country.getKey())) {
                    selected = true;
                }

                items.add(new FilterItem(country.getValue(), 2, 4, country.getKey(), selected));
            }
        }

        Collections.sort(items);

        //add "all" entry
        FilterItem all = new FilterItem(getString(R.string.filter_all), 2, 4, null, TextUtils.isEmpty(countryISO3));
        items.add(0, all);

        return items;
    }

    /**
     * Walks the halls from last to first, putting halls whose mapped name differs from their id at
     * the front and the others at the back. Example: halls [h1, h2, h3] where only h2's name
     * equals its id give [h1, h3, h2], so named halls keep their order and unnamed ones follow in
     * reverse. The "all" row then goes on top.
     */
    private List<FilterItem> getLocationList(String selectedLocation, Context context) {
        List<FilterItem> items = new ArrayList<>();

        List<String> halls = getHallsSortedWithName(selectedLocation, context);
        for (int i = halls.size() - 1; i >= 0; i--) {
            String hallId = halls.get(i);
            String hallName = HallMapper.getHallName(getContext(), hallId);
            boolean selected = false;
            if (!TextUtils.isEmpty(selectedLocation) && selectedLocation.equals(hallId)) {
                selected = true;
            }

            if (!hallId.equals(hallName)) {
                items.add(0, new FilterItem(hallName, 2, 3, hallId, selected));
            } else {
                items.add(new FilterItem(hallName, 2, 3, hallId, selected));
            }
        }

        //add "all" entry
        FilterItem all = new FilterItem(getString(R.string.filter_all), 2, 3, null, TextUtils.isEmpty(selectedLocation));
        items.add(0, all);

        return items;
    }

    /**
     * Without a fairground configuration the halls use ExhibitorFilter.sortHalls; otherwise they
     * follow the order of the fairground's active hall ids, matched through HallMapper.getHallId.
     * Example: active ids [A, B] with halls x (maps to B), y (maps to A) and z (no match) give [y,
     * x, z]; unmatched halls are appended in their original order.
     */
    private List<String> getHallsSortedWithName(String selectedLocation, Context context) {
        List<String> halls = new ArrayList<>();
        DataModelManager dataManager = getDataModelManager();
        if (dataManager != null) {
            halls = new ArrayList<>(dataManager.getExhibitorHallList(TextUtils.isEmpty(selectedLocation)));

            if (dataManager.getFairConfiguration() == null || dataManager.getFairConfiguration().getFairground() == null) {
                ExhibitorFilter.sortHalls(halls);
            } else {
                List<String> activeHalls = dataManager.getFairConfiguration().getFairground().getActiveHallIds();
                List<String> sortedHalls = new ArrayList<String>();
                for (String hallId : activeHalls) {
                    for (String hall : halls) {
                        if (hallId.equals(HallMapper.getHallId(context, hall))) {
                            sortedHalls.add(hall);
                        }
                    }
                }
                if (sortedHalls.size() != halls.size()) {
                    for (String hall : halls) {
                        if (!sortedHalls.contains(hall)) {
                            sortedHalls.add(hall);
                        }
                    }
                }
                halls = sortedHalls;
            }
        }
        return halls;
    }

    /**
     * Same pattern as the country list, with each row also carrying the special's icon; the
     * specials come from the overridable getRelevantSpecials.
     */
    public List<FilterItem> getSpecialList(String selectedSpecial) {
        List<FilterItem> items = new ArrayList<>();

        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            LinkedHashMap<String, Special> specials = getRelevantSpecials(dataModelManager);
            for (Map.Entry<String, Special> specialEntry : specials.entrySet()) {
                boolean selected = false;
                if (!TextUtils.isEmpty(selectedSpecial) && selectedSpecial.equals(specialEntry.getKey())) {
                    selected = true;
                }

                items.add(new FilterItem(specialEntry.getValue().getName(), 2, 5, specialEntry.getKey(), selected, specialEntry.getValue().getIcon()));
            }
        }

        Collections.sort(items);

        //add "all" entry
        FilterItem all = new FilterItem(getString(R.string.filter_all), 2, 5, null, TextUtils.isEmpty(selectedSpecial));
        items.add(0, all);

        return items;
    }

    /**
     * @return all specials that should be displayed in the filter.
     */
    protected LinkedHashMap<String, Special> getRelevantSpecials(DataModelManager dataModelManager) {
        return dataModelManager.getRelevantSpecials();
    }

    /**
     * One row per parallel fair of the configuration, sorted, with no "all" row. A fair already in
     * the selected map takes its name and active state from that entry and is left out when that
     * entry is null; any other fair appears unchecked under its configured name.
     */
    public List<FilterItem> getParallelFairs(HashMap<String, ParallelFairFilterModel> selectedFairs) {
        List<FilterItem> items = new ArrayList<>();

        FairConfiguration config = this.getFairConfiguration();
        if (config != null) {
            Map<String, FairConfiguration.ParallelFair> fairs = config.getParallelFairsForFilter();

            for (Map.Entry<String, FairConfiguration.ParallelFair> parallelFair : fairs.entrySet()) {
                if (selectedFairs != null && selectedFairs.containsKey(parallelFair.getKey())) {
                    ParallelFairFilterModel pfm = selectedFairs.get(parallelFair.getKey());
                    if (pfm != null) {
                        items.add(new FilterItem(pfm.getName(), 2, 9, parallelFair.getKey(), pfm.isActive()));
                    }
                } else {
                    items.add(new FilterItem(parallelFair.getValue().getName(), 2, 9, parallelFair.getKey(), false));
                }
            }

            Collections.sort(items);
        }

        return items;
    }

    @Override
    public int getFragmentType() {
        // The root page opens as a modal, child pages as sub pages.
        return mParentFilterItem == null ? TYPE_MODAL : TYPE_SUB;
    }

    @Override
    public void onFilterItemClick(FilterItem item) {
        int type = -1;
        int filterType = -1;
        if (item != null) {
            type = item.getViewType();
        }

        if (item != null) {
            filterType = item.getFilterType();
        }

        if (type == 0 || type == 1) {
            showNextFilterPage(item);
        } else if (type == 2) {
            ExhibitorFilter filter = getFilter();

            if (filterType == 1) {
                // The novelty toggle also takes the novelty product ids, which are null without a
                // manager.
                filter.setNovelty(!filter.isNovelty(), getNoveltyProducts(), item.getName());
            } else if (filterType == 6) {
                filter.setPressRelease(!filter.isPressRelease(), item.getName());
            } else if (filterType == 2) {
                filter.toggleCategory(item.getId(), item.getName());
            } else if (filterType == 3) {
                filter.toggleLocation(item.getId(), item.getName());
            } else if (filterType == 5) {
                filter.toggleSpecial(item.getId(), item.getName());
            } else if (filterType == 4) {
                filter.toggleCountry(item.getId(), item.getName());
            } else if (filterType == 9) {
                filter.toggleParallelFair(item.getId(), item.getName());
            } else if (filterType == 16) {
                filter.setVisited(!filter.isVisited(), item.getName());
            } else if (filterType == 17) {
                filter.setNote(!filter.isNote(), item.getName());
            } else if (filterType == 18) {
                filter.setPhoto(!filter.isPhoto(), item.getName());
            } else if (filterType == 19) {
                filter.setAppointment(!filter.isAppointment(), item.getName());
            }

            // false keeps the adapter and only replaces its rows, rebuilt from the changed filter.
            updateFilterList(false);
        }
    }

    /**
     * shows a child filter fragment
     */
    protected void showNextFilterPage(FilterItem filterItem) {
        // Compared by identity, so tapping the row that opened this page pushes nothing.
        if (filterItem != getCurrentFilterItem()) {
            ExhibitorFilterFragment childFilter = ExhibitorFilterFragment.newInstance();
            childFilter.setFilter(filterItem);

            showFragment(childFilter);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Unapplied changes are dropped before the normal back handling.
        resetFilterChanges();

        return super.onBackPressed();
    }

    /**
     * Root rows in fixed order: checkable novelty and press release, then navigable category,
     * location and country rows that show the current choice through setValue, specials only if
     * the manager has any, parallel fairs only if the configuration has some, and checkable
     * visited, note, photo and appointment rows, the last only with the READ_CALENDAR permission.
     */
    public List<FilterItem> getFilterTypes() {
        List<FilterItem> items = new ArrayList<>();

        ExhibitorFilter filter = getFilter();
        if (filter != null) {
            //add novelty filter
            FilterItem novelty = new FilterItem(getString(R.string.filter_novelties), 2, 1);
            novelty.setChecked(filter.isNovelty());
            items.add(novelty);

            //add pressKit filter
            FilterItem pressRelease = new FilterItem(getString(R.string.filter_press_release), 2, 6);
            pressRelease.setChecked(filter.isPressRelease());
            items.add(pressRelease);

            //add category filter
            FilterItem productGroup = new FilterItem(getString(R.string.exhibitor_product_groups), 0, 2, (String) null);
            productGroup.setValue(filter.getCategoryDisplay());
            items.add(productGroup);

            //add location filter
            FilterItem location = new FilterItem(getString(R.string.exhibitor_location), 0, 3, filter.getLocation());
            location.setValue(filter.getLocationDisplay());
            items.add(location);

            //add country filter
            FilterItem country = new FilterItem(getString(R.string.filter_country), 0, 4, filter.getCountryISO3());
            country.setValue(filter.getCountryDisplay());
            items.add(country);

            DataModelManager dmm = getDataModelManager();
            if (dmm != null && !dmm.getSpecials().isEmpty()) {
                FilterItem special = new FilterItem(getString(R.string.filter_special), 0, 5, filter.getSpecialId());
                special.setValue(filter.getSpecialDisplay());
                items.add(special);
            }

            FairConfiguration config = this.getFairConfiguration();
            if (config != null && config.hasParallelFair()) {
                //add Parallel Fairs filter
                FilterItem parallelFair = new FilterItem(getString(R.string.filter_parallel_fair), 0, 9, filter.getParallelFairs());
                items.add(parallelFair);
            }

            //add visited filter
            FilterItem visited = new FilterItem(getString(R.string.common_action_visited), 2, 16);
            visited.setChecked(filter.isVisited());
            items.add(visited);

            //add note filter
            FilterItem note = new FilterItem(getString(R.string.common_action_note), 2, 17);
            note.setChecked(filter.isNote());
            items.add(note);

            //add photo filter
            FilterItem photo = new FilterItem(getString(R.string.common_action_photo), 2, 18);
            photo.setChecked(filter.isPhoto());
            items.add(photo);

            //add appointment filter
            if (checkPermission(Manifest.permission.READ_CALENDAR)) {
                FilterItem appointment = new FilterItem(getString(R.string.common_action_appointment), 2, 19);
                appointment.setChecked(filter.isAppointment());
                items.add(appointment);
            }
        }

        return items;
    }

    /**
     * The manager's filter is fetched once and cached; without a manager a new filter is created
     * that lives only in this fragment.
     */
    protected ExhibitorFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dmm = MesseFrankfurtApp.getDataModelManager(getActivity());
            if (dmm != null) {
                mFilter = dmm.getExhibitorFilter();
            } else {
                mFilter = new ExhibitorFilter();
            }
        }
        return mFilter;
    }

    /**
     * Only the root page passes null to the manager, dropping its reference to the filter edited
     * in place by this and the child pages; child pages leave it alone, so going back one level
     * keeps the changes.
     */
    protected void resetFilterChanges() {
        //reset changes if applied
        if (mParentFilterItem == null) {
            DataModelManager dmm = MesseFrankfurtApp.getDataModelManager(getActivity());
            if (dmm != null) {
                dmm.setExhibitorFilter(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filterApplyButton) {
            onApplyFilter();
        }
    }

    /**
     * Stores the edited filter through the manager, then pops back to the exhibitor list, closing
     * this page and its child pages.
     */
    protected void onApplyFilter() {
        //close current and all child fragments
        DataModelManager dmm = getDataModelManager();
        if (dmm != null) {
            dmm.storeExhibitorFilter();
        }

        popToFragment(ExhibitorListFragment.class);
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Child pages are titled with the name of the row that opened them; the root page uses the
        // default filter title.
        if (mTitle != null && !mTitle.isEmpty()) {
            return mTitle;
        }

        return activity.getString(R.string.exhibitor_filter_title);
    }

    public HashSet<String> getNoveltyProducts() {
        DataModelManager manager = getDataModelManager();
        if (manager != null) {
            return manager.getNoveltyProductIds();
        }

        return null;
    }

    public void setSearchMode(int searchMode) {
        mSearchMode = searchMode;
    }

    /**
     * Called before a child page is shown. For a category row it also writes the id and, when the
     * id is non-null, the name as the filter's category, but only if this fragment has already
     * fetched its filter.
     */
    public void setFilter(FilterItem filter) {
        mParentFilterItem = filter;
        if (filter != null) {
            mTitle = filter.getName();
            if (mFilter != null && 2 == filter.getFilterType()) {
                mFilter.setCategoryId(filter.getId());
                mFilter.setCategoryDisplay(filter.getId() != null ? filter.getName() : null);
            }
        }
    }
}

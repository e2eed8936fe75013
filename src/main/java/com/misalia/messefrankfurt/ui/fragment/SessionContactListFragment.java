/*
 * Shows the session contacts in a fast-scroll list with sticky section headers, a sort button, a
 * horizontal row of active filter chips, an empty-list placeholder and pull-down sync. Every
 * onResume drops the cached filter so it is re-read from DataModelManager, refreshes the sort
 * label and filter chips, and calls loadData. loadData posts a reusable runnable that filters the
 * model's contacts and passes them to setContacts, which sorts them and rebuilds the adapter and
 * header decoration. Search text, sort choice and chip removal all change the shared
 * SessionContactFilter, and sort and filter changes are persisted through the manager before the
 * same reload path runs again. onPause cancels any load still pending.
 */
package com.misalia.messefrankfurt.ui.fragment;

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
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionContactStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SessionContactListFragment extends AbstractAdFragment
        implements IListContent.OnClickListener, View.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {

    /**
     * Milliseconds in one day: 24*60*60*1000 = 86,400,000, which fits in int arithmetic before
     * widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private FastScrollRecyclerView mRecyclerView;

    /**
     * Bound to one adapter instance, so it is replaced whenever setContacts builds a new adapter.
     */
    private StickyHeaderDecoration mDecor;

    private SessionContactStickyViewAdapter mContactAdapter;

    /**
     * The filtered contacts last shown; setContacts sorts this list in place.
     */
    private List<SessionContact> mContactItems;

    /**
     * Optional outside listener, told about every click before this fragment handles it.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Built once and reused for every reload, so removeCallbacks can find and drop a pending run
     * by identity.
     */
    private Runnable mLoadDataTask;

    /**
     * Created lazily by loadData without a looper argument, so it posts to the thread that first
     * calls loadData.
     */
    private Handler mHandler;

    private TextView mSortButton;

    private TextView mFilterButton;

    private View mSortLayout;

    private MenuItem mSearchMenuItem;

    private View mFilterLayout;

    private RecyclerView mFilterRecyclerView;

    private FilterRecyclerAdapter mFilterAdapter;

    private TextView mFilterResetAllView;

    /**
     * Cached filter; null means the next getFilter call fetches it again from the data model.
     */
    private SessionContactFilter mFilter;

    private View mPlaceholderLayout;

    private ImageView mPlaceholderImage;

    private TextView mPlaceholderTitle;

    public SessionContactListFragment() {
    }

    public static SessionContactListFragment newInstance() {
        SessionContactListFragment fragment = new SessionContactListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_contact_list, container, false);

        mRecyclerView = view.findViewById(R.id.sessionList);
        mRecyclerView.setPopupBgColor(getHighlightColor());
        mRecyclerView.setThumbColor(getHighlightColor());

        RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Index 0 puts the divider ahead of the sticky-header decoration, which setContacts
        // inserts at index 1.
        mRecyclerView.addItemDecoration(itemDecoration, 0);

        int color = getHighlightColor();

        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);

        mSortButton = view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);
        Drawable drawable = TintUtils.tintDrawable(getActivity(), R.drawable.ic_list_dropdown, color);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        mFilterButton = view.findViewById(R.id.filter_button);
        drawable = TintUtils.tintDrawable(getActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        mSortLayout = view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        // Both bars route their clicks to onClick, which tells them apart by view id.
        mSortLayout.setOnClickListener(this);

        mFilterLayout = view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);

        mFilterRecyclerView = view.findViewById(R.id.filter_tag_list);
        mFilterResetAllView = view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        FrameLayout adContainer = view.findViewById(R.id.adContainer);
        initAdView(adContainer);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        // Kept so onResume can wire the search field again after the menu already exists.
        mSearchMenuItem = menu.findItem(R.id.options_menu_search);
        setupSearch(mSearchMenuItem);
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // The list may not exist yet if the sync result arrives before the view is created.
        if (mRecyclerView != null) {
            String msg = getMessageForPullToRefresh(error);
            mRecyclerView.syncHasFinished(msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRecyclerView != null) {
            // Registered on every resume so pull-down gestures call startSync on this fragment.
            mRecyclerView.setPullDownToSyncListener(this);
        }

        setHasOptionsMenu(true);
        setupSearch(mSearchMenuItem);

        // reload the filter from the data model
        mFilter = null;

        // The cached filter was just cleared, so these calls and loadData all read the filter as
        // stored in the data model.
        updateSortButton();
        showFilterSettings();

        loadData();
    }

    @Override
    public void onPause() {
        // Drops a load still queued so it does not run after the fragment has paused.
        if (mHandler != null && mLoadDataTask != null) {
            mHandler.removeCallbacks(mLoadDataTask);
        }
        hideLoadingProgress();
        showToolbarTitle(true);
        super.onPause();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        String title = null;
        FairConfiguration fairConfig = mainActivity.getFairConfiguration();
        if (fairConfig != null) {
            title = fairConfig.getTitle("sessions");
        }
        return title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Queues a reload on the handler rather than running it inline; several quick calls, such as
     * one per typed character, collapse into a single pending run.
     */
    protected void loadData() {
        final DataModelManager modelMgr = MesseFrankfurtApp.getDataModelManager(getActivity());
        // The task is created only once, so it keeps using the manager captured on the first call.
        if (modelMgr != null && mLoadDataTask == null) {
            mLoadDataTask = new Runnable() {
                @Override
                public void run() {
                    if (modelMgr != null) {
                        LinkedHashMap<String, SessionContact> contacts = modelMgr.getSessionContacts();
                        if (contacts != null) {
                            setContacts(getFilter().getFilteredContacts(contacts.values()));
                            // Placeholder text is only set once contacts exist, so the empty state
                            // then reads as no matches rather than no data.
                            mPlaceholderTitle.setText(getString(R.string.sessions_no_contacts_found));
                        }
                    }
                }
            };
        }
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            // Removing the queued copy first keeps at most one load pending.
            mHandler.removeCallbacks(mLoadDataTask);
        }
        mHandler.post(mLoadDataTask);
    }

    /**
     * Replaces the list: sorts it with the current filter, builds a new sticky adapter and header
     * decoration, and toggles the placeholder. contacts must not be null, because its size is read
     * even when the list view is absent.
     */
    private void setContacts(List<SessionContact> contacts) {
        mContactItems = contacts;
        MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView != null && app != null) {
            SessionContactFilter filter = getFilter();
            filter.sort(mContactItems);

            mContactAdapter = new SessionContactStickyViewAdapter(app, mContactItems, this, getHighlightColor());
            // The company line is hidden per row when contacts are sorted by company.
            mContactAdapter.setShowCompany(!"company".equals(filter.getSortOrder()));

            if (mDecor != null) {
                // Without this, headers from the previous adapter would stay attached and draw
                // over the new list.
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mContactAdapter);

            mRecyclerView.addItemDecoration(mDecor, 1);
            mRecyclerView.setAdapter(mContactAdapter);
            mContactAdapter.setSectionsEnabled(true, false);
            // Drops headers cached from earlier data so they are measured again for the new list.
            mDecor.clearHeaderCache();
        }

        if (mPlaceholderLayout != null) {
            // Example: 0 matching contacts shows the placeholder; 3 hide it.
            mPlaceholderLayout.setVisibility(mContactItems.size() > 0 ? View.GONE : View.VISIBLE);
        }

        if (mContactAdapter != null) {
            Log.i("ListSize", "" + mContactAdapter.getItemCount());
        }
    }

    /**
     * Lazily fetches the stored filter from the data model, falling back to a fresh filter when no
     * manager is available.
     */
    private SessionContactFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataManager = getDataModelManager();
            mFilter = (dataManager != null) ? dataManager.getSessionContactFilter() : new SessionContactFilter();
        }
        return mFilter;
    }

    @Override
    public void onListContentClick(String viewName, String title, IListContent listContent) {
    }

    @Override
    public void onListContentClick(IListContent listContent) {
        // Contact taps are handed on only if the hosting activity implements the same listener.
        if (getActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getActivity()).onListContentClick(listContent);
        }
    }

    @Override
    public void onClick(View view) {
        // The outside listener runs first, then this fragment still handles sort, filter or
        // reset-all by id.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
        int id = view.getId();
        if (id == R.id.sort_border) {
            showSortDialog();
        } else if (id == R.id.filter_border) {
            showFragment(SessionContactFilterFragment.class, null);
        } else if (id == R.id.resetAllFilterText) {
            // A null item means clear every filter, not remove one chip.
            deleteFilter(null);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * The query lives in the shared filter, so loadData picks it up; it is not stored through the
     * manager here.
     */
    private void setQuery(String query) {
        getFilter().setQuery(query);
        loadData();
    }

    @Override
    public String getQuery() {
        return getFilter().getQuery();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard(v);
            setQuery(v.getText().toString());
        }
        // Returning false leaves the key event to the editor's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        setQuery(newText);
        // Each text change reloads at once, relying on loadData to collapse quick edits.
        return true;
    }

    /**
     * Builds the four sort options and marks the one matching the current sort order as selected.
     */
    private void showSortDialog() {
        String sort = getFilter().getSortOrder();

        List<SortItem> itemList = new ArrayList<>();
        itemList.add(new SortItem("last_name",
                getString(R.string.order_by_last_name), "last_name".equals(sort)));
        itemList.add(new SortItem("first_name",
                getString(R.string.order_by_first_name), "first_name".equals(sort)));
        itemList.add(new SortItem("company",
                getString(R.string.order_by_company), "company".equals(sort)));
        itemList.add(new SortItem("country",
                getString(R.string.order_by_country), "country".equals(sort)));
        showSortDialog(itemList);
    }

    /**
     * Any unknown or null sort order falls through to the country label.
     */
    private void updateSortButton() {
        String sort = getFilter().getSortOrder();
        if (mSortButton != null) {
            if ("last_name".equals(sort)) {
                mSortButton.setText(R.string.order_by_last_name);
            } else if ("first_name".equals(sort)) {
                mSortButton.setText(R.string.order_by_first_name);
            } else if ("company".equals(sort)) {
                mSortButton.setText(R.string.order_by_company);
            } else {
                mSortButton.setText(R.string.order_by_country);
            }
        }
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        super.onSortItemClick(sortItem);
        // setSort stores the choice and reloads before the page is tracked again.
        setSort(sortItem.getKey());
        trackPage(this);
    }

    /**
     * Persists the new order right away so it survives the filter being re-read on the next
     * resume.
     */
    private void setSort(String sort) {
        getFilter().setSortOrder(sort);
        DataModelManager modelManager = getDataModelManager();
        if (modelManager != null) {
            modelManager.storeSessionContactFilter();
        }
        updateSortButton();
        loadData();
    }

    /**
     * Rebuilds the chip row from the filter's selected items each time; reset-all is shown only
     * when at least one chip exists.
     */
    private void showFilterSettings() {
        List<FilterItem> selectedFilters = getFilter().getSelectedFilterItems();

        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        mFilterAdapter = new FilterRecyclerAdapter(selectedFilters);
        // Deleting a single chip goes through deleteFilter with that item.
        mFilterAdapter.setOnDeleteFilterListener(filterSection -> deleteFilter(filterSection));
        mFilterRecyclerView.setAdapter(mFilterAdapter);
        mFilterResetAllView.setVisibility(selectedFilters.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void deleteFilter(FilterItem filterItem) {
        if (filterItem == null) {
            resetFilter();
        } else {
            // 13: company filter, 14: country filter
            if (filterItem.getFilterType() == 13) {
                getFilter().setCompanyChecked(filterItem.getId(), false);
            } else if (filterItem.getFilterType() == 14) {
                getFilter().setCountryChecked(filterItem.getId(), false);
            }
            // Removing the last chip clears the whole filter and hides reset-all, the same as
            // pressing reset-all.
            mFilterAdapter.removeItem(filterItem);
            if (mFilterAdapter.getItemCount() == 0) {
                resetFilter();
            }
        }
        // Persisted after every removal so the cleared state is what onResume reloads.
        DataModelManager modelManager = getDataModelManager();
        if (modelManager != null) {
            modelManager.storeSessionContactFilter();
        }
        loadData();
    }

    /**
     * Clears both the filter model and the chip list so the two stay in step.
     */
    private void resetFilter() {
        getFilter().clear();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    /**
     * Shows the sync banner first, then starts the update check; onCheckForUpdatesFinished ends
     * the banner with a message.
     */
    @Override
    public void startSync() {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(getString(R.string.searching_new_content));
        }
        checkForUpdates();
    }

    @Override
    protected int getMasterTagId() {
        // Ad tag id comes from an integer resource, so it can vary by resource configuration.
        return getResources().getInteger(R.integer.ad_session_contacts);
    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }

}

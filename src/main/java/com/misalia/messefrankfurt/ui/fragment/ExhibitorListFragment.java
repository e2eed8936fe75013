/*
 * Shows a searchable, sortable and filterable list of exhibitors with a sponsored top entry,
 * filter tags and pull-to-refresh. The mSearchMode bit field chooses the data path. With bit 1
 * set, resumes and query edits run the LoadExhibitor AsyncTask over the local data model, sort the
 * result with the shared ExhibitorFilter and add sticky section headers. With only bit 2 set,
 * searches go to DataSyncManager and arrive page by page, and each later page is appended in place
 * of a trailing "Loading" entry. mItems keeps the shown list, so a resume with an unchanged filter
 * redraws it without searching, while server callbacks move to the UI thread before touching views
 * or mSearchCall.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.net.ExhibitorSearchResult;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

/**
 * Listens for taps on list entries, for pull-down sync on the list, and for view clicks on the
 * sort bar, the filter bar and the reset-all link.
 */
public class ExhibitorListFragment extends AbstractAdFragment implements IListContent.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener, View.OnClickListener {

    // bit 1 = offline search, bit 2 = online search
    private int mSearchMode = 3;
    /**
     * A fast-scroll list whose popup and thumb take the highlight colour; it also carries the
     * pull-to-refresh view that initPullDown installs.
     */
    private FastScrollRecyclerView mRecyclerView;
    /**
     * The sticky header decoration currently attached; it is kept so setExhibitors can remove it
     * before adding a new one, leaving only one attached.
     */
    private StickyHeaderDecoration mDecor;
    /**
     * Entries currently shown. It is null before the first load and again after onDetach, which
     * makes init search instead of reusing it.
     */
    private List<IListContent> mItems;
    /**
     * Query of the last completed load or online search. init compares it with the filter's query,
     * and a mismatch marks the filter modified, which forces a reload.
     */
    private String mFilterQuery;
    private ListContentStickyViewAdapter mAdapter;
    private ExhibitorFilter mFilter;
    /**
     * Top exhibitor id reported by the server; getTopExhibitor turns it into a cached list entry.
     */
    private String mTopExhibitorId;
    /**
     * Top product id reported by the top box search; getTopProduct resolves it the same way.
     */
    private String mTopProductId;
    private SpecialListContent mTopExhibitor;
    private SpecialListContent mTopProduct;
    private TextView mFilterButton;
    private TextView mSortButton;
    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubtitle;
    private LinearLayout mSortLayout;
    private FrameLayout mFilterLayout;
    private RecyclerView mFilterRecyclerView;
    private FilterRecyclerAdapter mFilterAdapter;
    private TextView mFilterResetAllView;
    /**
     * Pending online search. While it is non-null a tap on a "Loading" entry starts nothing, and
     * back press cancels it; both result paths set it to null again.
     */
    private Call mSearchCall;
    /**
     * Set on the background thread when the data model holds no exhibitors at all;
     * showLoadingCircle uses it to choose the placeholder title.
     */
    private boolean noContent;
    /**
     * Last local result. It stays null until the first LoadExhibitor finishes, which is what
     * limits the spinner to the first load.
     */
    protected List<Exhibitor> list = null;
    /**
     * Wrapper list built in onPostExecute from the background result, holding the same items typed
     * as list content.
     */
    private List<IListContent> exhibitors;
    private ProgressBar loadingCircle;
    /**
     * Highlight colour read once in onCreateView and applied to the scroller, placeholder, sort
     * text and bar backgrounds.
     */
    private int color;

    /**
     * Returns a fragment in the default mode 3 (both bits). setSearchResult calls this and then
     * switches the copy to online-only mode 2.
     */
    public static ExhibitorListFragment newInstance() {
        ExhibitorListFragment exhibitorListFragment = new ExhibitorListFragment();
        return exhibitorListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Fragment is going to provide an options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_exhibitor_list, container, false);

        mRecyclerView = (FastScrollRecyclerView) view.findViewById(R.id.exhibitorsList);
        color = getHighlightColor();
        mRecyclerView.setPopupBgColor(color);
        mRecyclerView.setThumbColor(color);


        // The list's own size does not depend on its content, so item changes need not trigger a
        // new layout of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The divider is added only when a context is present; it is the decoration at position 0
        // that the sticky headers are placed behind.
        if (getContext() != null) {
            DividerDecoration divider = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            mRecyclerView.addItemDecoration(divider);
        }

        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = (ImageView) view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = (TextView) view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        mPlaceholderSubtitle = (TextView) view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubtitle.setTextColor(color);
        loadingCircle = (ProgressBar) view.findViewById(R.id.loadingCircle);

        mSortButton = (TextView) view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);

        // The sort button shows a dropdown icon tinted with the highlight colour. The filter icon
        // is white because the filter bar's background is the highlight colour.
        Drawable drawable = TintUtils.tintDrawable(getActivity(), R.drawable.ic_list_dropdown, color);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        mFilterButton = (TextView) view.findViewById(R.id.filter_button);
        Drawable filterdrawable = TintUtils.tintDrawable(getActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(filterdrawable, null, null, null);

        mSortLayout = (LinearLayout) view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        // The sort bar, the filter bar and the reset-all link all report to onClick, which
        // dispatches by view id.
        mSortLayout.setOnClickListener(this);
        mFilterLayout = (FrameLayout) view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);

        mFilterRecyclerView = (RecyclerView) view.findViewById(R.id.filter_tag_list);
        mFilterResetAllView = view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        FrameLayout adLayout = (FrameLayout) view.findViewById(R.id.adContainer);
        // The ad slot is handed to the base class, which looks up the ad tag through
        // getMasterTagId.
        initAdView(adLayout);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search_menu, menu);
        //init SearchView
        final MenuItem searchItem = menu.findItem(R.id.options_menu_search);
        // The base class sets up the inflated search item.
        setupSearch(searchItem);
    }


    @Override
    public void onResume() {
        super.onResume();

        // init runs first because it drops mFilter. updateSortButton and showFilterSettings then
        // read the filter fresh from the data model, including changes made on the filter screen.
        init();
        updateSortButton();
        showFilterSettings();
        initPullDown();
        adjustWindowSoftInputMode();
    }

    protected void init() {

        // Dropping the cached filter makes getFilter fetch it again. For example, if the last load
        // used "abc" and the stored filter now holds "abcd", the filter is marked modified and the
        // list reloads.
        mFilter = null;
        if (!TextUtils.equals(mFilterQuery, getFilter().getQuery())) {
            getFilter().setModified(true);
        }

        // Three cases: a kept list with an unmodified filter is redrawn as it is; otherwise mode 3
        // or 1 loads locally; only mode 2 searches online.
        if (mItems != null && !getFilter().isModified()) {
            setExhibitors(mItems);
            showLoadingCircle(false);
        } else if (isSearchModeOffline()) {
            loadData();
        } else if (isSearchModeOnline()) {
            // Position 0 requests the first page, so a resumed online list starts over instead of
            // appending.
            getFilter().setResultsPosition(0);
            onOnlineSearch(getFilter());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume and a search set up: the progress, the hidden toolbar title, the
        // soft input mode and the pull-down listener installed by initPullDown.
        hideLoadingProgress();
        showToolbarTitle(true);

        resetWindowSoftInputMode();
        removePullDown();

    }



    @Override
    public void onDetach() {
        super.onDetach();

        // Forgetting the list makes the next onResume load again instead of showing stale entries.
        mItems = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only an online-capable mode submits. In mode 3 every non-empty query is searched, even
        // an unchanged one, whereas in mode 2 a query equal to the filter's is ignored. Returning
        // true consumes the key action; empty text falls through to false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH && isSearchModeOnline()) {
            String query = v.getText().toString();
            ExhibitorFilter filter = getFilter();

            if (filter != null && !TextUtils.isEmpty(query) && (isSearchModeOffline() || !filter.queryEquals(query))) {
                setQuery(query);
                filter.setResultsPosition(0);
                onOnlineSearch(filter);

                hideKeyboard(v);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Live filtering happens only in an offline-capable mode. A changed query reloads locally,
        // and the filter is stored on every call, even when the text is unchanged. The method
        // always returns true, so mode 2 also reports the change as handled.
        if (isSearchModeOffline()) {
            ExhibitorFilter filter = getFilter();

            if (!filter.queryEquals(newText)) {
                setQuery(newText);
                loadData();
            }

            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                dataModelManager.setExhibitorFilter(filter);
                dataModelManager.storeExhibitorFilter();
            }
        }

        return true;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.sort_border) {
            showSortDialog();
        } else if (id == R.id.filter_border) {
            onFilterButtonPressed();
        } else if (id == R.id.resetAllFilterText) {
            // A null item means "reset all" in deleteFilter.
            deleteFilter(null);
        }
    }

    @Override
    public boolean onBackPressed() {

        // A running online search is cancelled and the back event consumed. With no search pending
        // the event is left to the caller by returning false.
        if (mSearchCall != null) {
            mSearchCall.cancel();
            mSearchCall = null;
            hideLoadingProgress();

            return true;
        }

        return false;
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id comes from an integer resource.
        return getResources().getInteger(R.integer.ad_exhibitor_list);
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration fairConfiguration = activity.getFairConfiguration();
        if (fairConfiguration != null) {
            // The title uses the fair configuration's "exhibitor" entry; without a configuration
            // it is null.
            return fairConfiguration.getTitle("exhibitor");
        }

        return null;
    }

    /**
     * Appends one server page. A trailing "Loading" entry is removed from mItems and from the
     * adapter first, so for [A, B, Loading] plus [C, D, Loading] the result is [A, B, C, D,
     * Loading]. Nothing happens while the adapter, mItems or the page is null.
     */
    private void addExhibitors(List<IListContent> items){
        if (mAdapter != null && mItems != null && items != null) {
            int size = mItems.size()-1;
            if (size >=0 && "Loading".equals(mItems.get(size).getContentType())) {
                mItems.remove(size);
            }
            mItems.addAll(items);
            mAdapter.removeLoadingItem();
            mAdapter.addItems(items);
        }
    }

    /**
     * Replaces the whole list. The adapter is created on the first call and given the new list
     * afterwards.
     */
    protected void setExhibitors(List<IListContent> items) {
        mItems = items;
        MesseFrankfurtApp app = getFairApp();

        if (mRecyclerView != null && app != null) {
            if (mAdapter == null) {
                mAdapter = new ListContentStickyViewAdapter(app, mItems, this, R.layout.list_item_exhibitor, getHighlightColor());
            }else{
                mAdapter.setList(items);
            }

            // In offline-capable modes the sticky header decoration is rebuilt for the current
            // adapter and placed at position 1, behind the divider.
            if (isSearchModeOffline()) {
                if (mDecor != null) {
                    mRecyclerView.removeItemDecoration(mDecor);
                }

                mDecor = new StickyHeaderDecoration(mAdapter);
                mRecyclerView.addItemDecoration(mDecor, 1);
            }

            if (isSearchModeOffline()) {
                FairConfiguration fairConfiguration = getFairConfiguration();

                // The filter sorts the items in place using the fair's hall order when there is
                // one. This runs before the top box is requested and the sections are switched on.
                sortOffline(items, (fairConfiguration != null) ? fairConfiguration.getHallSortOrderArray() : null, getContext());

                loadTopBox();

                // Sections are on offline, and the location flag for the current mode decides
                // whether headers follow location; the header cache is cleared because positions
                // have changed.
                setSectionsEnabled(true, getFilter().isSortByLocation(mSearchMode));
                mDecor.clearHeaderCache();
            } else {
                // Online lists have no sections; slot 0 holds the top exhibitor derived from
                // mTopExhibitorId, which may be null.
                SpecialListContent topExhibitor = getTopExhibitor();
                mAdapter.setTopContent(0, topExhibitor);

                setSectionsEnabled(false, false);
            }
            // The adapter is set on every call, so the list is rebound to the new content.
            mRecyclerView.setAdapter(mAdapter);
        }

        // The placeholder appears only when the new list is null or empty and the adapter counts
        // at most one item. For example, an empty list with an adapter count of 1 shows it, while
        // a count of 2 hides it.
        if (mPlaceholderLayout != null) {
            if (items == null || items.size() <= 0) {
                if (mAdapter == null || mAdapter.getItemCount() <= 1) {
                    showPlaceholderLayout();
                    return;
                }
            }

            hidePlaceholderLayout();
        }
    }

    protected List<IListContent> getExhibitors() {
        return mItems;
    }

    protected ListContentStickyViewAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sorting goes through the filter so that subclasses can replace the order.
     */
    protected void sortOffline(List<IListContent> items, List<String> hallSortOrder, Context context) {
        getFilter().sortOffline(items, hallSortOrder, context);
    }

    protected void setSectionsEnabled(boolean sectionsEnabled, boolean sortByLocation) {
        if (mAdapter != null) {
            mAdapter.setSectionsEnabled(sectionsEnabled, sortByLocation);
        }
    }

    /**
     * Stores the id for the online top slot. With items present it tracks a "TopOfSearch" view,
     * fills slot 0 and notifies an insert at 0; with an empty adapter the slot is cleared instead.
     */
    public void setOnlineSearchTopExhibitorId(String id) {
        mTopExhibitorId = id;

        if (mAdapter != null) {
            if (mAdapter.getItemCount() > 0) {
                trackProduct(id, "TopOfSearch", getQuery(), null, "view", null);

                mAdapter.setTopContent(0, getTopExhibitor());

                mAdapter.notifyItemInserted(0);
            } else {
                mAdapter.removeTopContent(0);
            }
        }
    }

    public SpecialListContent getTopExhibitor() {
        // The cached entry is rebuilt only when none exists or a non-empty id differs from its id.
        // An empty id clears the cached entry.
        if (mTopExhibitor == null || TextUtils.isEmpty(mTopExhibitorId) || !mTopExhibitorId.equals(mTopExhibitor.getId())) {
            DataModelManager dataModelManager = getDataModelManager();
            Exhibitor exhibitor = (dataModelManager != null && !TextUtils.isEmpty(mTopExhibitorId)) ? dataModelManager.getExhibitorById(mTopExhibitorId, false) : null;
            mTopExhibitor = (exhibitor != null) ? new SpecialListContent(exhibitor, "TopExhibitor") : null;
        }

        return mTopExhibitor;
    }

    public SpecialListContent getTopProduct() {
        // Rebuilt like the top exhibitor when the id changed or is empty.
        if (mTopProduct == null || TextUtils.isEmpty(mTopProductId) || !mTopProductId.equals(mTopProduct.getId())) {
            DataModelManager dataModelManager = getDataModelManager();
            // The product is looked up for any non-null id, and the empty case is left to the
            // rebuild check above.
            Product product = (dataModelManager != null && mTopProductId != null) ? dataModelManager.getProduct(mTopProductId) : null;
            mTopProduct = (product != null) ? new SpecialListContent(product, "TopProduct") : null;
        }

        return mTopProduct;
    }

    /**
     * Loads the local list in the background. The spinner is shown only before the first result
     * exists. Online results come from the server, so there a changed sort order or filter
     * searches again.
     */
    protected void loadData() {
        if (!isSearchModeOffline()) {
            getFilter().setResultsPosition(0);
            onOnlineSearch(getFilter());
            return;
        }
        // The list's sync state is cleared before the local load starts.
        if (mRecyclerView != null) {
            mRecyclerView.removeSync();
        }
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());
        if (list == null) {
            showLoadingCircle(true);
        }

        ExhibitorFilter filter = getFilter();
        // Without a data model manager or filter no task runs, and the spinner shown above stays
        // as it is.
        if (dataModelManager != null && filter != null) {
            new LoadExhibitor().execute();
        }
    }

    /**
     * Only an unfiltered or category-only filter asks the server for a top box. Any other filter
     * clears slot 0 at once.
     */
    protected void loadTopBox() {
        ExhibitorFilter filter = getFilter();

        if ((filter.isEmpty() || filter.isOnlyCategory())) {
            DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(getActivity());

            if (dataSyncManager != null) {
                dataSyncManager.loadTopBoxExhibitor(getFilter(), new DataSyncManager.DataSyncCallback<ExhibitorSearchResult>() {
                    @Override
                    public void onSuccess(final ExhibitorSearchResult searchResult) {
                        final Activity activity = getActivity();
                        if (activity != null && searchResult != null) {
                            // The callback may run off the UI thread, so the ids and the adapter
                            // change are applied on it. Nothing happens once the fragment has left
                            // its activity.
                            activity.runOnUiThread(() -> {
                                mTopExhibitorId = searchResult.getTopExhibitorId();
                                mTopProductId = searchResult.getTopProductId();

                                // With neither id the top slot is cleared. Otherwise the result's
                                // flags are checked in order: category, then product, then
                                // company.
                                if (mTopExhibitorId == null && mTopProductId == null) {
                                    if (mAdapter != null) {
                                        mAdapter.removeTopContent(0);
                                    }
                                } else {
                                    SpecialListContent specialListContent;
                                    String exhibitorId;
                                    String productId;
                                    String ad;
                                    String type;

                                    if (searchResult.isTopOfCategory()) {
                                        specialListContent = getTopExhibitor();
                                        exhibitorId = getTopExhibitor() != null ? getTopExhibitor().getId() : null;
                                        productId = null;
                                        ad = getFilter().getCategoryId();
                                        type = "TopOfCategory";
                                    } else if (searchResult.isTopProduct() && getTopProduct() != null && getTopExhibitor() != null) {
                                        specialListContent = getTopProduct();
                                        // The product entry shows its exhibitor's title as
                                        // subtitle and keeps the exhibitor as parent.
                                        specialListContent.setParentItem(getTopExhibitor());
                                        specialListContent.setSubTitle(getTopExhibitor().getDisplayTitle());
                                        exhibitorId = getTopExhibitor().getId();
                                        productId = getTopProduct().getId();
                                        ad = null;
                                        type = "TopProduct";
                                    } else if (searchResult.isTopCompany()) {
                                        specialListContent = getTopExhibitor();
                                        exhibitorId = getTopExhibitor() != null ? getTopExhibitor().getId() : null;
                                        productId = null;
                                        ad = null;
                                        type = "TopCompany";
                                    } else {
                                        exhibitorId = null;
                                        productId = null;
                                        ad = null;
                                        type = null;
                                        specialListContent = null;
                                    }

                                    if (mAdapter != null) {
                                        // The top entry is tracked as a view and placed only above
                                        // a non-empty list; a missing entry or an empty adapter
                                        // clears slot 0.
                                        if (specialListContent != null && mAdapter.getItemCount() > 0) {
                                            trackProduct(exhibitorId, type, ad, productId, "view", null);

                                            mAdapter.setTopContent(0, specialListContent);
                                        } else {
                                            mAdapter.removeTopContent(0);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            if (mAdapter != null) {
                mAdapter.removeTopContent(0);
            }
        }
    }

    /**
     * Without the app, a network, a sync manager or a filter nothing happens, and no error is
     * shown.
     */
    private void onOnlineSearch(final ExhibitorFilter filter) {
        DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(getActivity());

        if (getFairApp() != null && isNetworkAvailable() && dataSyncManager != null && filter != null) {

            // A start of 0 means a first page, which gets the blocking progress; follow-up pages
            // rely on the "Loading" entry instead.
            if (filter.getStart() == 0) {
                showLoadingProgress();
            }

            if (getSearchView() != null) {
                getSearchView().clearFocus();
            }

            mSearchCall = dataSyncManager.searchExhibitor(filter, new DataSyncManager.DataSyncCallback<ExhibitorSearchResult>() {

                @Override
                public void onFinish(final ExhibitorSearchResult searchResult, final Error error) {
                    if (searchResult != null) {

                        // The position and total reported by the server are stored on the filter
                        // before the thread switch, while the list update itself waits for the UI
                        // thread.
                        filter.setResultsPosition(searchResult.getResultsPosition());
                        filter.setResultsTotal(searchResult.getResultsTotal());

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                mSearchCall = null;
                                hideLoadingProgress();

                                setSearchResult(searchResult, filter);
                            });
                        }
                    } else if (error != null && getActivity() != null) {

                        getActivity().runOnUiThread(() -> {
                            mSearchCall = null;
                            showNotification(error.getMessage());
                            hideLoadingProgress();
                        });
                    }
                }
            });

            // If the manager returns no call, no request is pending, so the progress just shown is
            // hidden at once.
            if (mSearchCall == null) {
                hideLoadingProgress();
            }
        }
    }

    /**
     * Turns a server page into list entries. The exhibitor ids are resolved through the data
     * model, and only the first top id becomes the top exhibitor.
     */
    public void setSearchResult(ExhibitorSearchResult searchResult, ExhibitorFilter filter) {
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());
        List<IListContent> exhibitorList = null;
        IListContent topExhibitor = null;

        if (searchResult != null && dataModelManager != null) {
            List<String> ids = searchResult.getExhibitorIds();
            if (ids != null && ids.size() > 0) {
                exhibitorList = dataModelManager.getExhibitorList(ids, true);
            }

            ids = searchResult.getTopExhibitorIds();
            if (ids != null && ids.size() > 0) {
                topExhibitor = dataModelManager.getExhibitorById(ids.get(0), false);
            }
        }

        boolean hasExhibitor = topExhibitor != null || (exhibitorList != null && exhibitorList.size() > 0);

        ExhibitorListFragment listFragment = this;
        // In mode 3 a search with hits opens a new online-only fragment and fills that one; this
        // fragment keeps its local list. With no hits everything stays here.
        if (isSearchModeOffline() && hasExhibitor) {
            listFragment = ExhibitorListFragment.newInstance();
            listFragment.setSearchMode(2);
            showFragment(listFragment);
        }
        if (searchResult.hasMoreResults()) {
            // A "Loading" entry at the end marks that more pages exist; tapping it fetches the
            // next one.
            exhibitorList.add(new SpecialListContent("Loading"));
        }
        // Position 1 or less replaces the list, and any higher position appends. For example,
        // position 1 starts a new list and position 21 extends it.
        if (searchResult.getResultsPosition() > 1) {
            listFragment.addExhibitors(exhibitorList);
        } else {
            listFragment.setExhibitors(exhibitorList);
        }
        // A follow-up page has no top exhibitor of its own and keeps the one of the first page.
        listFragment.setOnlineSearchTopExhibitorId((topExhibitor != null) ? topExhibitor.getId()
                : searchResult.getResultsPosition() > 1 ? listFragment.mTopExhibitorId : null);

        // Recording the query means the next init sees no query change and does not mark the
        // filter modified. In mode 3 this also happens when the results went to the new fragment.
        if (isSearchModeOnline()) {
            mFilterQuery = filter.getQuery();

            trackPage(this);
        }
    }

    @Override
    public int getFragmentType() {
        // An offline-capable list is a dashboard screen, and an online-only result list is a sub
        // screen.
        return isSearchModeOffline() ? TYPE_DASH : TYPE_SUB;
    }

    /**
     * For mode 3, 3 & 1 = 1, so this is true; for mode 2, 2 & 1 = 0, so it is false.
     */
    public boolean isSearchModeOffline() {
        return (mSearchMode & 1) > 0;
    }

    /**
     * Mode 3 gives 3 & 2 = 2 and mode 2 gives 2, so both allow online search.
     */
    private boolean isSearchModeOnline() {
        return (mSearchMode & 2) > 0;
    }

    /**
     * Only setSearchResult changes the mode, on a fresh fragment before it is shown.
     */
    private void setSearchMode(int searchMode) {
        mSearchMode = searchMode;
    }

    public int getSearchMode() {
        return mSearchMode;
    }

    public void setQuery(String query) {
        getFilter().setQuery(query);
    }

    @Override
    public String getQuery() {
        return (getFilter() != null) ? getFilter().getQuery() : null;
    }

    /**
     * The spinner is tinted again on each call. The placeholder title chooses between "no content
     * at all" and "nothing found" from noContent, which the background load sets.
     */
    private void showLoadingCircle(boolean showLoader) {

        if (loadingCircle != null) {
            Drawable drawable = loadingCircle.getIndeterminateDrawable();

            if (drawable != null) {
                drawable.setColorFilter(getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
            }

            loadingCircle.setVisibility(showLoader ? View.VISIBLE : View.GONE);
        }
        if (noContent) {
            mPlaceholderTitle.setText(getString(R.string.exhibitors_no_content));
        } else {
            mPlaceholderTitle.setText(getString(R.string.exhibitor_not_found));
        }
    }

    @Override
    public void onListContentClick(IListContent item) {
        // A "Loading" entry fetches the next page only when no search is running, so repeated taps
        // send one request.
        if ("Loading".equals(item.getContentType())) {
            if (mSearchCall == null) {
                ((SpecialListContent) item).setItem(item);
                onOnlineSearch(getFilter());
            }
        } else if (item instanceof Product) {
            // A top product opens the exhibitor details for the top exhibitor and then the product
            // details. When a top exhibitor id exists, the product screen gets its id, that
            // exhibitor id and a tag: "TopOfCategory" for a category-only filter, otherwise
            // "TopProduct" offline or "TopOfSearch" online.
            Bundle args = new Bundle();
            String exhibitorId = mTopExhibitorId;
            if (exhibitorId != null) {
                args.putString("id", exhibitorId);
            }
            showFragment(ExhibitorDetailsFragment.class, args);

            args = new Bundle();
            if (mTopExhibitorId != null) {
                args.putString("id", item.getId());
                args.putString("exhibitorId", mTopExhibitorId);
                if (getFilter().isOnlyCategory()) {
                    args.putString("TopProduct", "TopOfCategory");
                } else {
                    args.putString("TopProduct", isSearchModeOffline() ? "TopProduct" : "TopOfSearch");
                }
            }
            showFragment(ProductDetailsFragment.class, args);

        } else if (item instanceof Exhibitor && mTopExhibitorId != null && mTopExhibitorId.equals(item.getId())) {
            Bundle args = new Bundle();

            if (mTopExhibitorId != null) {
                args.putString("id", mTopExhibitorId);
                if (getFilter().isOnlyCategory()) {
                    args.putString("TopCompany", "TopOfCategory");
                } else {
                    args.putString("TopCompany", isSearchModeOffline() ? "TopCompany" : "TopOfSearch");
                }
            }

            showFragment(ExhibitorDetailsFragment.class, args);
        } else {
            // Any other entry is handed to the activity when it listens for list clicks; otherwise
            // the tap is ignored.
            if (getActivity() instanceof IListContent.OnClickListener) {
                ((IListContent.OnClickListener) getActivity()).onListContentClick(item);
            }
        }
    }

    /**
     * The id-and-type variant of the listener does nothing here.
     */
    @Override
    public void onListContentClick(String id, String type, IListContent item) {

    }

    /**
     * The listener comes from an overridable getter, and the pull-to-refresh view sits at list
     * position 1.
     */
    protected void initPullDown() {

        if (mRecyclerView != null) {
            mRecyclerView.setPullDownToSyncListener(getPullDownToSyncListener());
            mRecyclerView.setPullToRefreshViewPosition(1);
        }


    }

    protected void removePullDown() {
        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }
    }

    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        return this;
    }

    @Override
    public void startSync() {
        // The list shows the searching message, then checkForUpdates runs; its result ends the
        // sync in onCheckForUpdatesFinished.
        startRecyclerViewSync(getString(R.string.searching_new_content));

        checkForUpdates();
    }

    protected void startRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(message);
        }
    }

    @Override
    protected void onCheckForUpdatesFinished(Error error) {
        // The message depends on whether the update check returned an error.
        finishRecyclerViewSync(getMessageForPullToRefresh(error));
    }

    protected void finishRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.syncHasFinished(message);
        }
    }

    protected void showSortDialog() {
        // Sort orders are stored per search mode. "name" is always offered; offline adds location
        // and country, online-only adds relevance, and the current choice is marked.
        String sortOrder = getFilter().getSortOrder(mSearchMode);

        List<SortItem> items = new ArrayList<>();
        items.add(new SortItem("name", getString(R.string.sort_az), "name".equals(sortOrder)));

        if (isSearchModeOffline()) {
            items.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(sortOrder)));
            items.add(new SortItem("country", getString(R.string.sort_country), "country".equals(sortOrder)));
        } else {
            items.add(new SortItem("relevance", getString(R.string.sort_relevance), "relevance".equals(sortOrder)));
        }

        showSortDialog(items);
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        super.onSortItemClick(item);

        // Sorting applies before the page is tracked, so the tracking reflects the new order.
        setSort(item.getKey());

        trackPage(this);
    }

    protected void setSort(String key) {
        // The chosen key is stored for the current mode and persisted. The list is then reloaded,
        // which in mode 2 means a new server search.
        getFilter().setSortOrder(key, getSearchMode());

        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeExhibitorFilter();
        }

        updateSortButton();

        loadData();
    }

    protected void updateSortButton() {
        String sortOrder = getFilter().getSortOrder(getSearchMode());

        // Any unknown or missing sort key falls back to the A–Z label.
        if ("country".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_country);
        } else if ("location".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_by_location);
        } else if ("relevance".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_relevance);
        } else {
            updateSortButtonText(R.string.sort_az);
        }
    }

    protected void updateSortButtonText(int text) {
        if (mSortButton != null) {
            mSortButton.setText(text);
        }
    }

    /**
     * The filter is taken lazily from the data model and shared with it. Without a manager a fresh
     * filter is used, which is not stored. init clears the cache so the next call fetches it
     * again.
     */
    public ExhibitorFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            mFilter = (dataModelManager != null) ? dataModelManager.getExhibitorFilter() : new ExhibitorFilter();
        }

        return mFilter;
    }

    protected void onFilterButtonPressed() {
        ExhibitorFilterFragment filterFragment = ExhibitorFilterFragment.newInstance();
        // The filter screen gets the same mode, so it edits the filter for the same kind of
        // search.
        filterFragment.setSearchMode(mSearchMode);
        showFragment(filterFragment);
    }

    /**
     * The horizontal tag list is rebuilt on each resume from the selected filter parts. Removing a
     * tag routes to deleteFilter, and reset-all is visible only while tags exist.
     */
    private void showFilterSettings() {
        List<FilterItem> filterItems = getFilter().getSelectedFilterItems(getDataModelManager());

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mFilterRecyclerView.setLayoutManager(llm);
        mFilterRecyclerView.setHasFixedSize(false);

        mFilterAdapter = new FilterRecyclerAdapter(filterItems);
        mFilterAdapter.setOnDeleteFilterListener(item -> deleteFilter(item));
        mFilterRecyclerView.setAdapter(mFilterAdapter);
        mFilterResetAllView.setVisibility(filterItems.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void deleteFilter(FilterItem item) {
        ExhibitorFilter filter = getFilter();
        if (item == null) {
            resetFilter();
        } else {

            // Each filter type code clears only the matching part of the filter; a code not listed
            // changes nothing, though its tag is still removed.
            if (item.getFilterType() == 6) {
                filter.setPressRelease(false, null);
            } else if (item.getFilterType() == 1) {
                filter.setNovelty(false, null, null);
            } else if (item.getFilterType() == 2) {
                filter.setCategoryId(null);
                filter.setCategoryDisplay(null);
            } else if (item.getFilterType() == 3) {
                filter.setLocation(null);
                filter.setLocationDisplay(null);
            } else if (item.getFilterType() == 4) {
                filter.setCountryISO3(null);
                filter.setCountryDisplay(null);
            } else if (item.getFilterType() == 5) {
                filter.setSpecialDisplay(null);
                filter.setSpecialId(null);
            } else if (item.getFilterType() == 9) {
                filter.toggleParallelFair(item.getId(), item.getName());
            } else if (item.getFilterType() == 16) {
                filter.setVisited(false, null);
            } else if (item.getFilterType() == 17) {
                filter.setNote(false, null);
            } else if (item.getFilterType() == 18) {
                filter.setPhoto(false, null);
            } else if (item.getFilterType() == 19) {
                filter.setAppointment(false, null);
            }

            mFilterAdapter.removeItem(item);
            // Removing the last tag resets the whole filter, so leftovers without a tag are
            // cleared as well.
            if (mFilterAdapter.getItemCount() == 0){
                resetFilter();
            }
        }

        // Reloading, refreshing the sort label and tracking follow both a single removal and a
        // full reset.
        loadData();

        updateSortButton();

        trackPage(this);

    }

    /**
     * Clears the filter, the tag list and the reset-all link. The reload is left to the caller.
     */
    private void resetFilter(){
        getFilter().clearFilter();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    protected void initPlaceholderLayout(int image, int title, int subTitle) {
        if (mPlaceholderLayout != null && mPlaceholderImage != null && mPlaceholderTitle != null && mPlaceholderSubtitle != null) {
            mPlaceholderImage.setImageResource(image);

            mPlaceholderTitle.setText(title);

            // A subtitle of -1 hides the subtitle line; any other value is used as a string
            // resource.
            if (subTitle != -1) {
                mPlaceholderSubtitle.setVisibility(View.VISIBLE);
                mPlaceholderSubtitle.setText(subTitle);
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

    /**
     * Runs the local query off the UI thread. noContent, mFilterQuery and list are written there
     * and read afterwards on the UI thread.
     */
    private class LoadExhibitor extends AsyncTask<Void, Void, List<Exhibitor>> {
        @Override
        protected List<Exhibitor> doInBackground(Void... voids) {

            DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());

            // A fragment that is no longer added skips the query, and the previous list is
            // returned instead.
            if (dataModelManager != null && isAdded()) {
                noContent = dataModelManager.getExhibitors().isEmpty();
                mFilterQuery = isSearchModeOffline() ? getQuery() : null;

                // The query is applied only in an offline-capable mode, and favourites are passed
                // to the data model together with it.
                list = dataModelManager.getExhibitorList(mFilterQuery, MesseFrankfurtApp.getFavoriteManager(getActivity()));
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Exhibitor> data) {
            // Results that arrive after the fragment was removed are dropped.
            if (isAdded()) {

                // A null result becomes an empty list, so setExhibitors shows the placeholder
                // instead of old entries.
                exhibitors = (data != null) ? new ArrayList<IListContent>(data) : Collections.<IListContent>emptyList();

                setExhibitors(exhibitors);
                showLoadingCircle(false);
            }
        }
    }
}

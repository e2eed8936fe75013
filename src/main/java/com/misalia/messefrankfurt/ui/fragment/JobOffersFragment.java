/*
 * Shows exhibitor job offers as a searchable, sortable card list with sticky section headers. On
 * resume, the offers are loaded once from the data model manager into a cached list, and then the
 * stored sort order is applied. Applying the sort re-sorts that cache and pushes the result into a
 * single adapter that is reused for the fragment's lifetime. Search input from the toolbar filters
 * the same cache, and the latest query is kept so it can be put back when the options menu is
 * rebuilt. The sort filter comes from the manager on first use and is stored again after every
 * change, and the sort button's label follows its current key.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.JobOffersFilter;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.NewsCardAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class JobOffersFragment extends AbstractBaseFragment implements ListContentRecyclerViewAdapter.OnIconClickListener {

    /**
     * Full set of offers loaded once; search and sort both start from this cache rather than from
     * what the adapter shows, so choosing a sort shows all offers again and drops any search
     * result.
     */
    private List<INews> mJobOffers;
    private JobOffersFilter mFilter;
    private StickyHeaderDecoration mDecor;
    private NewsCardAdapter mAdapter;
    private FastScrollRecyclerView mJobOfferList;
    private View mSortLayout;
    private TextView mSortButton;
    private MenuItem mSearchMenuItem;
    /**
     * Last query passed to onQueryTextChange, restored when the options menu is recreated.
     */
    private String mSearchString;

    public static JobOffersFragment newInstance() {
        JobOffersFragment fragment = new JobOffersFragment();
        return fragment;
    }

    public JobOffersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_offers, container, false);
        mJobOfferList = (FastScrollRecyclerView) view.findViewById(R.id.jobList);

        DividerDecoration divider = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        mJobOfferList.setHasFixedSize(true);
        mJobOfferList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mJobOfferList.addItemDecoration(divider);

        mSortButton = (TextView) view.findViewById(R.id.sort_button);
        mSortLayout = view.findViewById(R.id.sort_border);
        // The bar around the sort button takes the primary color.
        mSortLayout.setBackgroundColor(getPrimaryColor());
        mSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        mSearchMenuItem = menu.findItem(R.id.options_menu_search);
        setupSearch(mSearchMenuItem);

        // if there was a search string restore it
        if (!TextUtils.isEmpty(mSearchString)) {
            SearchView searchView = getSearchView();
            if (searchView != null) {
                // Submitting the restored query filters the list again; setIconified(false)
                // expands the view so the restored text is visible.
                searchView.setQuery(mSearchString, true);
                searchView.setIconified(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading must come first, because setSort only sorts when mJobOffers is non-null; the
        // sorted list then replaces the unsorted one just shown.
        selectJobOffers();
        setSort(getFilter().getSortOrder());
    }

    @Override
    public void onPause() {
        super.onPause();
        showToolbarTitle(true);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the keyboard's search action is consumed; any other action returns false so default
        // handling runs.
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            String searchString = textView.getText().toString();
            // Filters the full cache, not the current list, so each new query starts from all
            // offers.
            List<INews> result = NewsFilter.getFilteredListBySearch(mJobOffers, searchString);
            updateList(result);
            hideKeyboard(textView);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.i("Search", newText);
        List<INews> result = NewsFilter.getFilteredListBySearch(mJobOffers, newText);
        updateList(result);
        // Saved after filtering so onCreateOptionsMenu can replay the query.
        mSearchString = newText;
        return true;
    }

    private void selectJobOffers() {
        // Reloads only when the cache is null or empty, so an empty result is retried on the next
        // resume. With no manager the cache stays null and updateList does nothing.
        if (mJobOffers == null || mJobOffers.size() == 0) {
            DataModelManager manager = getDataModelManager();
            if (manager != null) {
                mJobOffers = new ArrayList<>();
                mJobOffers.addAll(manager.getExhibitorJobOffers());
            }
        }

        updateList(mJobOffers);
    }

    private void updateList(List<INews> list) {
        // A null list or a view that is not yet created leaves the screen unchanged.
        if (list != null && mJobOfferList != null) {
            // The first call builds the adapter and its sticky header decoration; later calls only
            // swap the list.
            if (mAdapter == null) {
                mAdapter = new NewsCardAdapter(getFairApp(), list, getListContentOnClickListener(),
                        R.layout.list_item_joboffer, getHighlightColor(), this);
                mAdapter.setSectionsEnabled(true, false);
                mDecor = new StickyHeaderDecoration(mAdapter);
                mJobOfferList.addItemDecoration(mDecor);
                mJobOfferList.setAdapter(mAdapter);
            } else {
                mAdapter.setList(list);
                // After the view is recreated, the new RecyclerView has no adapter, so the kept
                // adapter and a fresh decoration are attached to it.
                if (mJobOfferList.getAdapter() == null) {
                    mDecor = new StickyHeaderDecoration(mAdapter);
                    mJobOfferList.addItemDecoration(mDecor);
                    mJobOfferList.setAdapter(mAdapter);
                }
            }
            // Full refresh, because the whole list may have been replaced.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void createJobOffers() {
        ExhibitorDownload jo1 = new ExhibitorDownload("Advertising Services", "userdata/bata/89173/52fdf2c111984.jpg",
                new Download("Zeigen Sie Format!", "userdata/bata/89173/52ea326b4a732.pdf"),
                "Projekt Manager", "mf_bat_0005392090", "job_offer");
        ExhibitorDownload jo2 = new ExhibitorDownload("dexperty", "userdata/bata/89174/56e93c5e8a3bf.jpg",
                new Download("Add-Ons: Online-Zusatzleistungen für Ihr Medienpaket",
                        "userdata/bata/89174/59968001bc89d.pdf"),
                "Praktikant", "mf_bat_0005392091", "job_offer");
        ExhibitorDownload jo3 = new ExhibitorDownload("dexperty test", null,
                new Download("Presse", "userdata/bata/89174/56de932b7bc95.pdf"),
                "ProjektManager", "mf_bat_0005392091", "job_offer");
        ExhibitorDownload jo4 = new ExhibitorDownload("Congress Frankfurt",
                "userdata/bata/89176/52eb68e0d0fc1.jpg",
                new Download("congressfrankfurt", "userdata/bata/89176/52e259a797346.pdf"),
                "Entwickler", "mf_bat_0005392093", "job_offer");
        mJobOffers.add(jo1);
        mJobOffers.add(jo2);
        mJobOffers.add(jo3);
        mJobOffers.add(jo4);
    }

    /**
     * Implementation ListContentRecyclerViewAdapter.OnIconClickListener
     */
    @Override
    public void onIconClick(IListContent model) {
        // Only ExhibitorDownload items carry a download to open; other items, or a host that is
        // not MainActivity, are ignored.
        if (model instanceof ExhibitorDownload) {
            ExhibitorDownload content = (ExhibitorDownload)model;
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).openDownload(content.getDownload());
            }
        }
    }

    /**
     * Implementation interface AbstractBaseFragment
     */

    @Override
    public String getTitle(MainActivity mainActivity) {
        FairConfiguration conf = mainActivity.getFairConfiguration();
        if (conf != null) {
            // Title is looked up under the "job_offers" key; null when no configuration is loaded.
            return conf.getTitle("job_offers");
        }

        return null;
    }

    private void showSortDialog() {
        String sortOrder = getFilter().getSortOrder();
        List<SortItem> items = new ArrayList();
        // Each option is marked selected when its key equals the current order, e.g. "az" ticks
        // the A–Z entry.
        items.add(new SortItem("az", getString(R.string.sort_az), ("az".equals(sortOrder))));
        items.add(new SortItem("exhibitor", getString(R.string.label_exhibitor), ("exhibitor".equals(sortOrder))));
        showSortDialog(items);
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        super.onSortItemClick(item);
        // setSort stores the new key, relabels the button and re-sorts the list.
        setSort(item.getKey());
    }

    private void setSort(String sortOrder) {
        // The key is set on the shared filter before storeJobOffersFilter, so the stored filter
        // already holds the new order.
        getFilter().setSortOrder(sortOrder);
        DataModelManager manager = getDataModelManager();
        if (manager != null) {
            manager.storeJobOffersFilter();
        }

        updateSortButton();

        List<INews> list = null;

        // For "az" the cache is sorted by name and for "exhibitor" by exhibitor. An unknown key
        // leaves list null, so updateList keeps the current list; an empty key or a null cache
        // skips the update.
        if (!TextUtils.isEmpty(sortOrder) && mJobOffers != null) {
            switch (sortOrder) {
                case "az":
                    list = getFilter().sortByName(mJobOffers);
                    break;
                case "exhibitor":
                    list = getFilter().sortByExhibitor(mJobOffers);
                    break;
                default:
                    break;
            }

            updateList(list);
        }
    }

    private void updateSortButton() {
        String sortOrder = getFilter().getSortOrder();
        if (mSortButton != null) {
            // Unknown keys leave the label as it was.
            if ("az".equals(sortOrder)) {
                mSortButton.setText(R.string.sort_az);
            } else if ("exhibitor".equals(sortOrder)) {
                mSortButton.setText(R.string.label_exhibitor);
            }
        }
    }

    public JobOffersFilter getFilter() {
        // Created only once. If no manager exists at that moment, a fresh filter is kept for the
        // fragment's lifetime even if a manager becomes available later.
        if (mFilter == null) {
            DataModelManager manager = getDataModelManager();
            if (manager != null) {
                mFilter = manager.getJobOffersFilter();
            } else {
                mFilter = new JobOffersFilter();
            }
        }

        return mFilter;
    }
}

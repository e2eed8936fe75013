/*
 * Shows one trend category: its description, a list of its subcategories and a list of its links,
 * or a placeholder when there is nothing to show. setCategories must be called before the view is
 * created, because onCreateView reads the category and loader once and builds both adapters from
 * them. Clicks come back through onListContentClick. A subcategory with a document opens that
 * document through the loader, and one with images pushes a TrendsGalleryFragment. A link opens
 * its URL. The same loader is passed on to every adapter and child screen so files come from one
 * source.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TrendsLinksAdapter;
import com.misalia.messefrankfurt.ui.adapter.TrendsRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.io.File;

/**
 * The actual category fragment. This is used to show trends sub-categories.
 */
// =================================================================================================
public class TrendsCategoryFragment extends AbstractBaseFragment implements IListContent.OnClickListener {

    // =============================================================================================
    // Private Fields
    // =============================================================================================

    private Trends.Category mCategory;
    /**
     * Loader set by setCategories and passed unchanged to the subcategory adapter, document
     * opening and the gallery fragment; when it is null, openDocument does nothing.
     */
    private TrendLoader mTrendLoader;

    private NestedScrollView mTrendsView;
    private TextView mDescription;

    private LinearLayout mDescriptionLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView linkRecyclerView;
    private TextView linkTitle;

    private LinearLayout mPlaceholder;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubTitle;
    private TrendsRecyclerViewAdapter mAdapter;
    private TrendsLinksAdapter linksAdapter;

    // =============================================================================================
    // Constructor
    // =============================================================================================

    public static TrendsCategoryFragment newInstance() {
        return new TrendsCategoryFragment();
    }

    // =============================================================================================
    // Base Methods
    // =============================================================================================

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trends_category, container, false);
        mTrendsView = rootView.findViewById(R.id.scrollView);

        mDescriptionLayout = rootView.findViewById(R.id.descriptionLayout);
        mDescription = rootView.findViewById(R.id.description);

        mRecyclerView = rootView.findViewById(R.id.categoryList);
        linkRecyclerView = rootView.findViewById(R.id.linkList);

        mPlaceholder = rootView.findViewById(R.id.placeholder);
        // A single highlight colour tints the placeholder image and both placeholder texts.
        final int textColor = getHighlightColor();

        mPlaceholderImage = rootView.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(textColor);

        mPlaceholderTitle = rootView.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(textColor);
        mPlaceholderSubTitle = rootView.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(textColor);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both lists sit inside the NestedScrollView, so their own nested scrolling is turned off
        // and the outer view scrolls them together.
        mRecyclerView.setNestedScrollingEnabled(false);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        linkRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        linkRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        linkRecyclerView.setNestedScrollingEnabled(false);
        DividerDecoration itemDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        // The divider is added to the link list only; subcategory rows get no decoration.
        linkRecyclerView.addItemDecoration(itemDecoration);

        linkTitle = rootView.findViewById(R.id.title_link);
        // The link title starts hidden and is shown only by the links branch below.
        linkTitle.setVisibility(View.GONE);
        MesseFrankfurtApp app = getFairApp();
        // Three checks run in order, and a later one can override the visibility set by an earlier
        // one. This first check needs a non-null subcategory list and an app object; otherwise the
        // scroll view is hidden and the placeholder shown.
        if (mCategory != null && mCategory.getSubcategories() != null
                && app != null) {
            mAdapter = new TrendsRecyclerViewAdapter(
                    getActivity(), mCategory.getSubcategories(),
                    mTrendLoader, this);
            mDescription.setText(mCategory.getDescription());
            mRecyclerView.setAdapter(mAdapter);

            mPlaceholder.setVisibility(View.GONE);
        } else {
            mTrendsView.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
        }
        // Links count only as a non-empty list, so an empty list leaves the link title hidden.
        // This branch hides the placeholder again even if the first check showed it.
        if (mCategory != null && app != null
                && mCategory.getLinks() != null
                && mCategory.getLinks().size() > 0) {
            linksAdapter = new TrendsLinksAdapter(
                    mCategory.getLinks(),
                    this);
            mDescription.setText(mCategory.getDescription());
            linkRecyclerView.setAdapter(linksAdapter);
            linkTitle.setText(getString(R.string.trends_link_title));
            linkTitle.setVisibility(View.VISIBLE);
            mPlaceholder.setVisibility(View.GONE);
        }
        // Forces the placeholder when there is no category or both lists are null. Empty but
        // non-null lists do not trigger it: with an empty subcategory list and null links, the
        // first check installs an empty adapter and this step leaves the view shown.
        if (mCategory == null
                || (mCategory.getSubcategories() == null && mCategory.getLinks() == null)) {
            mTrendsView.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
            linkTitle.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Falls back to an empty title when no category has been set.
        return mCategory != null ? mCategory.getTitle() : "";
    }

    @Override
    public int getFragmentType() {
        // Always reports TYPE_SUB, the same type the gallery fragment returns.
        return TYPE_SUB;
    }

    // =============================================================================================
    // Public Methods
    // =============================================================================================

    public void setCategories(Trends.Category category, TrendLoader TrendLoader) {
        // Only stores the values; calling this after onCreateView does not refresh the lists.
        mCategory = category;
        mTrendLoader = TrendLoader;
    }

    public Trends.Category getCategory() {
        return mCategory;
    }

    // =============================================================================================
    // Interface Implementations
    // =============================================================================================

    @Override
    public void onListContentClick(IListContent content) {
        boolean leafNode;
        if (content instanceof Trends.Category) {
            Trends.Category category = (Trends.Category) content;
            if (category != null) {
                // A category counts as a leaf when its document string is non-empty. The document
                // takes priority: a category with both a document and images opens the document.
                // One with neither ignores the click.
                leafNode = !TextUtils.isEmpty(category.getDocument());
                if (leafNode) {
                    // Open the document
                    openDocument(category.getDocument());
                } else if (category.getImages() != null
                        && category.getImages().size() > 0) {
                    TrendsGalleryFragment fragment = TrendsGalleryFragment.newInstance();
                    // The gallery receives this screen's category as its parent and the clicked
                    // subcategory as the one to display.
                    fragment.setCategory(mCategory, category, mTrendLoader);
                    showFragment(fragment);
                }
            }
        } else if (content instanceof Trends.Links) {
            Trends.Links link = (Trends.Links) content;
            // Links are handed to the base class openLink with their URL and display name.
            openLink(link.getUrl(), link.getName());
        }
    }

    @Override
    public void onListContentClick(String title, String document, IListContent content) {
        // NOTE: No sub-categories here
    }

    /**
     * Skips the open when the document is null or no loader was set.
     */
    private File openDocument(String document) {
        if (document != null) {
            if (mTrendLoader != null) {
                mTrendLoader.openFile(getActivity(), document);
            }
        }
        return null;
    }

}

/*
 * Displays one product's details and keeps that display in step with download progress and app bar
 * scrolling. On each resume it reads "id" and "exhibitorId" from the fragment arguments, looks up
 * the product and exhibitor through the data model manager, and fills the name, an image pager
 * with page dots, the description, the specification, video and download lists, and a website
 * link. Between onResume and onPause it is registered as a download listener, so progress
 * callbacks update the matching row of the download list. App bar offset callbacks drive
 * onAlphaChanged and onTextSizeChanged, which fade the toolbar and swap in a sticky name bar.
 * onCreateView must bind every view before onResume runs, because showProductDetails writes into
 * those views.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Description;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ProductImageViewPagerAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.FairTextUtils;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles four kinds of callback: taps on the back button and website link, image pager page
 * changes, download events, and app bar scroll changes.
 */
public class ProductDetailsFragment extends AbstractBaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, DataDownloadManager.DataDownloadListener,
        AppBarLayoutScrollListener.AppBarListener
{
    private ImageView mBackButton, mShareButton;
    private ViewPager mProductImagesPager;
    private LinearLayout mDotsLayout, mNameLayoutSticky,mNameLayout;
    private LinearLayout mProductDescriptionLayout, mProductSpecificationLayout,
            mVideoLayout, mDownloadLayout, mWebsiteLayout;
    private RecyclerView mVideoRecyclerView, mDownloadRecyclerView;
    private PagerAdapter mPagerAdapter;
    /**
     * Holds one bullet TextView per product image, built by setUiPageViewController. It stays null
     * unless the product has more than one image, which is also the only case where onPageSelected
     * is registered to read it.
     */
    private TextView[] mDotsArray;
    private TextView mNameSticky,mName;
    private TextView mProductDescription, mProductSpecification, mWebsite;
    private ListContentRecyclerViewAdapter mVideoAdapter, mDownloadAdapter;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    /**
     * Set by setProductId. If the data model manager is unavailable, it keeps its earlier value,
     * which is null on first use.
     */
    private Product mProduct;
    /**
     * Filled by setExhibitorId and only read back through getExhibitor.
     */
    private Exhibitor mExhibitor;

    public ProductDetailsFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment ProductDetailsFragment.
     */
    public static ProductDetailsFragment newInstance() {
        // No arguments are attached here. Unless the caller sets a bundle with "id" and
        // "exhibitorId", onResume skips the lookup and the views stay empty.
        ProductDetailsFragment fragment = new ProductDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking runs only when a non-empty "TopProduct" argument is present. It sits in
        // onCreate, not onResume, so it fires once per fragment creation rather than on every
        // return to the screen.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String topProduct = bundle.getString("TopProduct");
            String id = bundle.getString("id");
            String exhibitorId = bundle.getString("exhibitorId");
            if (!TextUtils.isEmpty(topProduct)) {
                trackProduct(exhibitorId, "ProductDetail", topProduct, id, "add", null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The same decoration instance is added to both the video list and the download list.
        DividerDecoration dividerItemDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();
        View view = inflater.inflate(R.layout.fragment_product_details, container, false);
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        mCollapsingToolbarLayout =
                (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar_layout);
        mNameLayoutSticky = (LinearLayout) view.findViewById(R.id.nameLayoutSticky);
        // Both name layouts contain a view with the id toolbar_title. Searching inside each
        // layout, not the root view, yields two distinct TextViews: one in the collapsing header
        // and one in the sticky bar.
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);

        mNameLayout = (LinearLayout) view.findViewById(R.id.nameLayout);
        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);
        // The listener reports the bar's collapse as an alpha and a text-size value, which arrive
        // in onAlphaChanged and onTextSizeChanged further down.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));
        mBackButton = (ImageView) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);
        mShareButton = (ImageView) view.findViewById(R.id.shareButton);
        mProductImagesPager = (ViewPager) view.findViewById(R.id.imageSlider);
        mDotsLayout = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        mProductDescriptionLayout = (LinearLayout) view
                .findViewById(R.id.productDescriptionLayout);
        mProductDescription = (TextView) view.findViewById(R.id.productDescription);
        mProductSpecificationLayout = (LinearLayout) view
                .findViewById(R.id.productSpecificationLayout);
        mProductSpecification = (TextView) view.findViewById(R.id.productSpecification);
        mVideoLayout = (LinearLayout) view.findViewById(R.id.videoLayout);
        mVideoRecyclerView = (RecyclerView) view.findViewById(R.id.videoList);
        mVideoRecyclerView.setHasFixedSize(true);
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        mVideoRecyclerView.addItemDecoration(dividerItemDecoration);
        mDownloadLayout = (LinearLayout) view.findViewById(R.id.downloadLayout);
        mDownloadRecyclerView = (RecyclerView) view.findViewById(R.id.downloadList);
        mDownloadRecyclerView.setHasFixedSize(true);
        mDownloadRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        mDownloadRecyclerView.addItemDecoration(dividerItemDecoration);
        mWebsiteLayout = (LinearLayout) view.findViewById(R.id.productInternetLayout);
        mWebsite = (TextView) view.findViewById(R.id.productWebsite);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener added here is removed in onPause, so progress callbacks only reach this
        // fragment while it is resumed.
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager != null) {
            downloadManager.addDownloadListener(this);
        }
        // The product is looked up and redrawn on every resume, so the screen shows whatever the
        // data model holds at that moment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String id = bundle.getString("id");
            String exhibitorId = bundle.getString("exhibitorId");
            setProductId(id);
            setExhibitorId(exhibitorId);
        }
    }

    @Override
    public void onPause() {
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager != null) {
            downloadManager.removeDownloadListener(this);
        }
        super.onPause();
    }

    public void setProductId(String id) {
        DataModelManager dataModel = MesseFrankfurtApp.getDataModelManager(getActivity());
        if (dataModel != null) {
            // The product is redrawn even when the manager is missing. In that case the previously
            // loaded product is shown again, or nothing happens if there was none.
            mProduct = dataModel.getProduct(id);
        }
        showProductDetails(mProduct);
    }

    public void setExhibitorId(String id) {
        DataModelManager dataModel = MesseFrankfurtApp.getDataModelManager(getActivity());
        if (dataModel != null) {
            mExhibitor = dataModel
                    .getExhibitorById(id,false);
        }
    }

    /**
     * Does nothing when either the product or the app object is null. Each section is hidden when
     * its data is absent.
     */
    private void showProductDetails(Product product) {
        MesseFrankfurtApp app = getFairApp();
        if (product != null && app != null) {
            int color = getHighlightColor();
            String productTitle = product.getDisplayTitle();
            if (productTitle != null) {
                mName.setText(productTitle);
                mNameSticky.setText(productTitle);
            }
            Description description = product.getDescription();
            if (description != null) {
                List<String> productImages = description.getImages();
                if (productImages != null) {
                    mPagerAdapter = new ProductImageViewPagerAdapter(getActivity(), app,
                            productImages);
                    mProductImagesPager.setAdapter(mPagerAdapter);
                    // The branch depends on the image count. With more than one image, the pager
                    // gets page dots. With exactly one, the dots are hidden. With none, the pager
                    // shrinks to header_height on a white background.
                    if (productImages.size() > 1) {
                        // Removing before adding prevents a second registration of this listener
                        // when onResume redraws the product again.
                        mProductImagesPager.removeOnPageChangeListener(this);
                        mProductImagesPager.addOnPageChangeListener(this);
                        setUiPageViewController(productImages.size());
                    } else if (productImages.size() == 1) {
                        mDotsLayout.setVisibility(View.GONE);
                    } else {
                        float headerHeight = getResources().getDimension(R.dimen.header_height);
                        mProductImagesPager.getLayoutParams().height = (int) headerHeight;
                        mProductImagesPager.setBackgroundColor(Color.WHITE);
                    }
                } else if (mAppBarLayout != null) {

                    // With no image list, the whole app bar is hidden. onAlphaChanged(1.0f) then
                    // applies the fully collapsed look: black scrim, white text and a visible
                    // sticky name.
                    mAppBarLayout.setVisibility(View.GONE);
                    onAlphaChanged(1.0f);
                }
                String longDescription = description.getText();
                if (longDescription != null) {
                    // The HTML is converted to styled text, and LinkMovementMethod makes any links
                    // inside it tappable.
                    mProductDescription.setText(FairTextUtils.fromHtml(longDescription));
                    mProductDescription.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    mProductDescriptionLayout.setVisibility(View.GONE);
                }
            }
            String specification = product.getSpecification();
            if (specification != null) {
                mProductSpecification.setText(FairTextUtils.fromHtml(specification));
                mProductSpecification.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                mProductSpecificationLayout.setVisibility(View.GONE);
            }
            IListContent.OnClickListener onClickListener =
                    this.getListContentOnClickListener();
            // The video list is copied into a new list before being handed to the adapter.
            // ArrayList's copy constructor dereferences its argument, so getVideo() must return a
            // non-null collection.
            ArrayList videoList = new ArrayList<>(product.getVideo());
            if (videoList.size() > 0 && mVideoRecyclerView != null) {
                // The adapter also receives the product id, the "Product" label and the highlight
                // color used for its rows.
                mVideoAdapter = new ListContentRecyclerViewAdapter(app, videoList
                        , onClickListener, R.layout.list_item_video, product.getId(), "Product",
                        color);
                mVideoRecyclerView.setAdapter(mVideoAdapter);
                mVideoLayout.setVisibility(View.VISIBLE);
            } else {
                mVideoLayout.setVisibility(View.GONE);
            }
            // The same copy-and-hide logic used for videos applies here. setDownloadProgress later
            // searches this adapter's rows by id.
            ArrayList downloadList = new ArrayList<>(product.getDownload());
            if (downloadList.size() > 0 && mDownloadRecyclerView != null) {
                mDownloadAdapter = new ListContentRecyclerViewAdapter(app,
                        downloadList,
                        onClickListener,
                        R.layout.list_item_download,
                        product.getId(), "Product", color);
                mDownloadRecyclerView.setAdapter(mDownloadAdapter);
                mDownloadLayout.setVisibility(View.VISIBLE);
            } else {
                mDownloadLayout.setVisibility(View.GONE);
            }
            String website = product.getDeepLink();
            // The website row is only ever made visible here, never hidden. For a product without
            // a link, the row keeps the visibility it has in the layout.
            if (!TextUtils.isEmpty(website)) {
                mWebsiteLayout.setVisibility(View.VISIBLE);
                mWebsite.setText(website);
                mWebsite.setTextColor(color);
                // onClick recognises a tap on this view and opens the URL it displays.
                mWebsite.setOnClickListener(this);
            }
        }

    }

    /**
     * Builds one bullet per image, all gray except the first, which is white to match the pager's
     * starting page. size must be at least 1 because index 0 is set after the loop; the only
     * caller passes a count above 1.
     */
    private void setUiPageViewController(int size) {
        // remove dots left over from an earlier call so they match the image count
        mDotsLayout.removeAllViews();
        mDotsArray = new TextView[size];
        for (int i = 0; i < size; i++) {
            mDotsArray[i] = new TextView(this.getActivity());
            mDotsArray[i].setText(FairTextUtils.fromHtml("&#8226;"));
            mDotsArray[i].setTextSize(30);
            mDotsArray[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            mDotsLayout.addView(mDotsArray[i]);
        }
        mDotsArray[0].setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every dot is reset to gray, then only the selected one is turned white. For example,
        // with 3 images and position 2 selected, dots 0 and 1 are gray and dot 2 is white.
        for (int i = 0; i < mDotsArray.length; i++) {
            mDotsArray[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
        mDotsArray[position].setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        // Only two taps are acted on. The back button delegates to the activity's back handling,
        // and the website text opens its own displayed URL under the product's name.
        if (view == mBackButton) {
            // app back button, go back to previous screen
            if (this.getActivity() != null) {
                this.getActivity().onBackPressed();
            }
        } else if (view != mShareButton && view == mWebsite && mProduct != null) {
            String url = mWebsite.getText().toString();
            openLink(url, mProduct.getName());
        }
    }

    /**
     * Returns Product object
     */
    public Product getProduct() {
        // Returns the product loaded in the last setProductId call. It is null before the first
        // resume.
        return mProduct;
    }

    /**
     * Returns Exhibitor object
     */
    public Exhibitor getExhibitor() {
        // Stays null until onResume has called setExhibitorId.
        return mExhibitor;
    }

    @Override
    public void onDownloadFinished(String id) {
        // A finished download is reported as 100 percent, so the row shows completion through the
        // same path as progress updates.
        setDownloadProgress(id, 100);
    }

    @Override
    public void onProgress(String id, int percent) {
        setDownloadProgress(id, percent);
    }

    @Override
    public void onDownloadFailed(String error) {
        // The error string is passed on unchanged to showNotification.
        showNotification(error);
    }

    @Override
    public void completeProgress(int percent) {
    }

    /**
     * Changes the download progress percentage
     *
     * @param id download id
     * @param percent
     */
    public void setDownloadProgress(String id, int percent) {
        // The early return covers two cases: no download list was built, or the fragment is no
        // longer attached, so getActivity below would have no host.
        if (mDownloadAdapter == null || !this.isAdded()) {
            return;
        }
        // index stays -1 unless a Download with a matching id is found whose stored progress
        // differs from percent. Only the first match is examined, because the loop breaks there.
        int index = -1;
        for (int i = 0; i < mDownloadAdapter.getItemCount(); i++) {
            final IListContent content = mDownloadAdapter.getItem(i);
            if (content instanceof Download && TextUtils.equals(content.getId(), id)) {
                Download download = (Download) content;
                // A repeated percentage skips the redraw. For example, a row at position 2 holding
                // 40 gets updated and notified for 55, but is left untouched for another 40.
                if (download.getProgress() != percent) {
                    index = i;
                    download.setProgress(percent);
                }
                break;
            }
        }
        if (index >= 0) {
            final int itemIndex = index;
            // runOnUiThread runs the redraw immediately when already on the UI thread and posts it
            // otherwise, so the adapter is only notified from the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mDownloadAdapter.notifyItemChanged(itemIndex);
                }
            });
        }
    }

    @Override
    public int getFragmentType() {
        // Returns the TYPE_DETAILS constant inherited from the base fragment.
        return TYPE_DETAILS;
    }

    @Override
    public void onAlphaChanged(float alpha) {
        if (mNameLayout!= null && mName!= null
                && mNameLayoutSticky != null && mNameSticky != null &&
                mCollapsingToolbarLayout!= null) {
            // At exactly 0 the name background turns white, and the text colours, scrim, toolbar
            // alpha and sticky name are reset.
            if (alpha==0.0){
                mNameLayout.setBackgroundColor(Color.WHITE);
                mName.setTextColor(getResources().getColor(R.color.light_black));
                mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                mCollapsingToolbarLayout.setContentScrimColor(ColorUtils.setAlphaComponent(Color.BLACK, 0));
                mCollapsingToolbarLayout.setAlpha(1f);
                mNameLayoutSticky.setVisibility(View.GONE);
            }else{
                // This plain black background is overwritten further down by the translucent color
                // computed from alpha.
                mNameLayout.setBackgroundColor(Color.BLACK);
                // Converts the collapse fraction to an 8-bit alpha. Text turns white once this
                // exceeds 120, which happens when alpha is above about 0.47.
                float newAlpha = ((float) 255) * alpha;
                if (newAlpha > 120) {

                    mName.setTextColor(Color.WHITE);
                    mNameSticky.setTextColor(Color.WHITE);

                } else {
                    mName.setTextColor(getResources().getColor(R.color.light_black));
                    mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                }

                // For example, alpha 0.5 gives 127.5, which becomes a black scrim with alpha 127,
                // white text, and the toolbar content at 0.5 opacity.
                int color = ColorUtils.setAlphaComponent(Color.BLACK, (int) newAlpha);
                mCollapsingToolbarLayout
                        .setContentScrimColor(color);
                // The toolbar content fades out as the scrim fades in. At alpha 1 the content is
                // fully transparent and the scrim fully black.
                mCollapsingToolbarLayout.setAlpha(1 - alpha);
                mNameLayout.setBackgroundColor(color);
                mNameLayoutSticky.setBackgroundColor(color);

                // The sticky name bar appears only at the exact value 1, meaning the bar is fully
                // collapsed. Any partial collapse hides it.
                if (alpha == 1) {
                    mNameLayoutSticky.setVisibility(View.VISIBLE);
                } else {
                    mNameLayoutSticky.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    public void onTextSizeChanged(float value) {
        if (mName != null && mNameSticky != null) {
            // Both titles shrink by the reported amount. For example, a value of 0.2 scales each
            // to 80 percent in both directions.
            mName.setScaleX(1-value);
            mName.setScaleY(1-value);
            mNameSticky.setScaleX(1-value);
            mNameSticky.setScaleY(1-value);
        }
    }

}

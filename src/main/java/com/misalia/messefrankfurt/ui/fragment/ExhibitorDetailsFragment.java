/*
 * Shows one exhibitor's detail page: a header with name and logo, stand locations, contact data,
 * social and shop links, descriptive texts and several lists, all filled from the data model by
 * exhibitor id. The fragment binds its views once in onCreateView, and on every onResume it reads
 * the "id" and dropdown arguments and calls setExhibitorId, which loads the exhibitor, checks for
 * appointments, fills the sections with showExhibitorDetails and initialises the common action
 * bar. A section whose data is missing or empty is set to GONE instead of being filled. While
 * resumed, the fragment is registered as a download listener, so progress reports update the
 * matching Download item in the downloads list. App bar offset callbacks fade and scale the
 * header, and they show a sticky name bar once the header is fully collapsed.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment, to show information about an exhibitor
 */
public class ExhibitorDetailsFragment extends AbstractBaseFragment implements View.OnClickListener, IListContent.OnClickListener, DataDownloadManager.DataDownloadListener, ListContentRecyclerViewAdapter.OnIconClickListener, AppBarLayoutScrollListener.AppBarListener {

    /**
     * Tag passed to startAppOrOpenStore together with the exhibitor id when the parallel fair app
     * is opened from the parallel fair card.
     */
    public static final String INTENT_TAG_EXHIBITOR = "ExhibitorDetailsFragment";
    /**
     * Argument key for whether the exhibitor lists under the locations are expanded; it is written
     * by the location toggle and read back in onResume, so the state holds for as long as the
     * arguments bundle is kept.
     */
    public static final String DROPDOWN_OPENED = "dropdown_opened";

    private ImageView mBackButton;

    /**
     * Exhibitor currently shown; set in setExhibitorId and read by the click and tracking
     * handlers, which therefore expect it to be loaded before any tap arrives.
     */
    private Exhibitor mExhibitor;

    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private LinearLayout mNameLayout;
    private TextView mName;
    private LinearLayout mNameLayoutSticky;
    private TextView mNameSticky;
    /**
     * Holds the rows for locations whose type is TYPE_ZVU; mLocationsZvuLayout is the section
     * around it and is hidden when it has no rows.
     */
    private LinearLayout mLocationsZvu;
    private LinearLayout mLocationsZvuLayout;
    
    private ViewGroup mCommonActionsLayout;
    /**
     * Helper built from the root view in onCreateView; it receives the exhibitor later through
     * init in setExhibitorId.
     */
    private CommonActions mCommonActions;

    private LinearLayout mParallelFairLayout;
    private TextView mParallelFairDescription;
    private TextView mParallelFairLinkTitle;

    private TextView mTextLocations;
    private LinearLayout mLocationsLayout;
    private LinearLayout mLocations;
    private LinearLayout mFullAddressLayout;
    private LinearLayout mAddressLayout;
    private TextView mAddress;
    private LinearLayout mPhoneLayout;
    private TextView mPhoneNumber;
    private LinearLayout mFaxLayout;
    private TextView mFaxNumber;
    private LinearLayout mEmailLayout;
    private TextView mEmail;
    private LinearLayout mWebsiteLayout;
    private TextView mWebsite;
    private LinearLayout mSocialLayout;
    private LinearLayout mSocial;
    private LinearLayout mAboutUsLayout;
    private TextView mAboutUsText;
    private TextView mAboutUsTextMoreButton;
    private LinearLayout mAboutUsImgLayout;
    private LinearLayout mSpecificationLayout;
    private TextView mSpecification;
    private TextView mMoreSpecsButton;
    private LinearLayout mProductGroupsLayout;
    private TextView mProductGroups;
    private LinearLayout mProductLayout;
    private RecyclerView mProductRecyclerView;
    private LinearLayout mVideoLayout;
    private RecyclerView mVideoRecyclerView;
    private LinearLayout mPressLayout;
    private RecyclerView mPressRecyclerView;
    private LinearLayout mDownloadLayout;
    private RecyclerView mDownloadRecyclerView;
    private LinearLayout mJobOfferLayout;
    private RecyclerView mJobOfferRecyclerView;
    private LinearLayout mSpecialLayout;
    private RecyclerView mSpecialRecyclerView;
    private LinearLayout mShopLinkLayout;
    private LinearLayout mShopLinks;
    private LinearLayout mKeywordGroupsLayout;
    private TextView mKeywordGroups;
    private LinearLayout mSynonymGroupsLayout;
    private TextView mSynonymGroups;
    private LinearLayout mContactsLayout;
    private RecyclerView mContactsRecyclerView;
    private ImageView mLogo;

    private ListContentRecyclerViewAdapter mVideoAdapter;
    private ListContentRecyclerViewAdapter mDownloadAdapter;
    private ListContentRecyclerViewAdapter mPressAdapter;
    private ListContentRecyclerViewAdapter mProductAdapter;
    private ListContentRecyclerViewAdapter mSpecialAdapter;
    private ListContentRecyclerViewAdapter mJobOfferAdapter;
    private ListContentRecyclerViewAdapter mContactsAdapter;

    /**
     * Start state of the exhibitor lists in each location row; refreshed from the arguments on
     * each onResume before the location rows are rebuilt.
     */
    private boolean mDropDownOpened = false;

    /**
     * returns a new instance of this fragment
     *
     * @return a new ExhibitorDetailFragment
     */
    public static ExhibitorDetailsFragment newInstance() {
        // The instance has no arguments; the caller must supply at least an "id" string through
        // setArguments, otherwise onResume shows nothing.
        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * input comes from the arguments bundle.
     */
    public ExhibitorDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking here runs once per fragment creation rather than on each resume.
        Bundle bundle = getArguments();

        if (bundle != null) {
            final String exhibitorId = bundle.getString("id");
            // A non-empty "TopCompany" argument holds a product title; only then is a product
            // tracking event sent, with the exhibitor id, the action "add" and the optional
            // "Beacon" value.
            final String productTitle = bundle.getString("TopCompany");

            if (!TextUtils.isEmpty(productTitle)) {
                trackProduct(exhibitorId, "ExhibitorDetail", productTitle, null, "add", bundle.getString("Beacon"));
            }
        }
    }

    /**
     * Only finds and configures views here; no exhibitor data is bound until onResume calls
     * setExhibitorId.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a custom separator of lists
        final DividerDecoration separator = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);

        // Get the reference to the back button
        mBackButton = (ImageView) v.findViewById(R.id.backButton);
        // Clicks on the back button, the more buttons, the phone number, the e-mail and the
        // website all go to onClick, which tells them apart by view identity.
        mBackButton.setOnClickListener(this);

        // scroll header related
        mAppBarLayout = (AppBarLayout) v.findViewById(R.id.app_bar);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar_layout);
        mNameLayoutSticky = (LinearLayout) v.findViewById(R.id.nameLayoutSticky);
        mNameLayoutSticky.setBackgroundColor(Color.WHITE);

        // The title is looked up inside its own layout because both name layouts contain a view
        // with the id toolbar_title, and a lookup on the root returns only the first match.
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);

        mNameLayout = (LinearLayout) v.findViewById(R.id.nameLayout);
        mNameLayout.setBackgroundColor(Color.WHITE);
        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);
        // The listener is given this fragment as its AppBarListener; onAlphaChanged and
        // onTextSizeChanged below turn the offset values into fading and scaling of the header.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));
        
        // common actions
        mCommonActionsLayout = (ViewGroup) v.findViewById(R.id.commonActionsLayout);
        // The highlight color is fixed at construction; the exhibitor itself is handed over later
        // in setExhibitorId.
        mCommonActions = new CommonActions(v, this, getHighlightColor());

        // parallel fair card
        mParallelFairLayout = (LinearLayout) v.findViewById(R.id.parallelFairLayout);
        // Parallel fair views are filled only when the exhibitor belongs to a parallel fair;
        // otherwise the card is set to GONE.
        mParallelFairDescription = (TextView) v.findViewById(R.id.parallelFairDescription);
        mParallelFairLinkTitle = (TextView) v.findViewById(R.id.parallelFairLinkTitle);

        // hall, stand Informations
        mLocationsLayout = (LinearLayout) v.findViewById(R.id.locationsLayout);
        // The header text of this section is chosen in showExhibitorDetails, depending on whether
        // any ZVU rows were added.
        mTextLocations = (TextView) v.findViewById(R.id.textLocations);
        mLocations = (LinearLayout) v.findViewById(R.id.locations);

        mLocationsZvuLayout = (LinearLayout) v.findViewById(R.id.locationsZvuLayout);
        mLocationsZvu = (LinearLayout) v.findViewById(R.id.locationsZvu);

        // full address
        mFullAddressLayout = (LinearLayout) v.findViewById(R.id.fullAddressLayout);
        mAddressLayout = (LinearLayout) v.findViewById(R.id.addressLayout);
        mAddress = (TextView) v.findViewById(R.id.address);
        mPhoneLayout = (LinearLayout) v.findViewById(R.id.phoneLayout);
        mPhoneNumber = (TextView) v.findViewById(R.id.phoneNumber);
        mFaxLayout = (LinearLayout) v.findViewById(R.id.faxLayout);
        mFaxNumber = (TextView) v.findViewById(R.id.faxNumber);
        mEmailLayout = (LinearLayout) v.findViewById(R.id.mailLayout);
        mEmail = (TextView) v.findViewById(R.id.email);
        mWebsiteLayout = (LinearLayout) v.findViewById(R.id.internetLayout);
        mWebsite = (TextView) v.findViewById(R.id.website);

        // social
        mSocialLayout = (LinearLayout) v.findViewById(R.id.socialLayout);
        mSocial = (LinearLayout) v.findViewById(R.id.social);

        // about us
        mAboutUsLayout = (LinearLayout) v.findViewById(R.id.aboutUsLayout);
        mAboutUsText = (TextView) v.findViewById(R.id.aboutUs);
        mAboutUsTextMoreButton = (TextView) v.findViewById(R.id.moreButton);
        mAboutUsTextMoreButton.setOnClickListener(this);
        mAboutUsImgLayout = (LinearLayout) v.findViewById(R.id.aboutUsImgLayout);
        // Must come after mAboutUsImgLayout is assigned, because resizeImage does nothing while
        // that field is null.
        resizeImage();

        // specification
        mSpecificationLayout = (LinearLayout) v.findViewById(R.id.specificationLayout);
        mSpecification = (TextView) v.findViewById(R.id.specification);
        mMoreSpecsButton = (TextView) v.findViewById(R.id.moreSpecsButton);
        mMoreSpecsButton.setOnClickListener(this);

        // product groups
        mProductGroupsLayout = (LinearLayout) v.findViewById(R.id.productGroupsLayout);
        mProductGroups = (TextView) v.findViewById(R.id.productGroups);

        // videos
        mVideoLayout = (LinearLayout) v.findViewById(R.id.videoLayout);
        mVideoRecyclerView = (RecyclerView) v.findViewById(R.id.videoList);
        mVideoRecyclerView.setHasFixedSize(true);
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A single DividerDecoration instance is shared by all the lists of this fragment.
        mVideoRecyclerView.addItemDecoration(separator);

        // press
        mPressLayout = (LinearLayout) v.findViewById(R.id.pressLayout);
        mPressRecyclerView = (RecyclerView) v.findViewById(R.id.pressList);
        mPressRecyclerView.setHasFixedSize(true);
        mPressRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPressRecyclerView.addItemDecoration(separator);

        // downloads
        mDownloadLayout = (LinearLayout) v.findViewById(R.id.downloadLayout);
        mDownloadRecyclerView = (RecyclerView) v.findViewById(R.id.downloadList);
        mDownloadRecyclerView.setHasFixedSize(true);
        mDownloadRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mDownloadRecyclerView.addItemDecoration(separator);
        // disable change animation to avoid blinking
        RecyclerView.ItemAnimator animator = mDownloadRecyclerView.getItemAnimator();
        // With change animations off, the notifyItemChanged calls from setDownloadProgress redraw
        // the progress bar in place instead of cross-fading the whole row on each update.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // job offers
        mJobOfferLayout = (LinearLayout) v.findViewById(R.id.jobOfferLayout);
        mJobOfferRecyclerView = (RecyclerView) v.findViewById(R.id.jobOfferList);
        mJobOfferRecyclerView.setHasFixedSize(true);
        mJobOfferRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mJobOfferRecyclerView.addItemDecoration(separator);

        // products
        mProductLayout = (LinearLayout) v.findViewById(R.id.productsLayout);
        mProductRecyclerView = (RecyclerView) v.findViewById(R.id.productList);
        mProductRecyclerView.setHasFixedSize(true);
        mProductRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mProductRecyclerView.addItemDecoration(separator);

        // Specials
        mSpecialLayout = (LinearLayout) v.findViewById(R.id.specialLayout);
        mSpecialRecyclerView = (RecyclerView) v.findViewById(R.id.specialList);
        mSpecialRecyclerView.setHasFixedSize(true);
        mSpecialRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSpecialRecyclerView.addItemDecoration(separator);

        // shop links
        mShopLinkLayout = (LinearLayout) v.findViewById(R.id.shopLinkLayout);
        mShopLinks = (LinearLayout) v.findViewById(R.id.shopLink);

        // keywords
        mKeywordGroupsLayout = (LinearLayout) v.findViewById(R.id.keywordsGroupsLayout);
        mKeywordGroups = (TextView) v.findViewById(R.id.keywords);

        // synonyms
        mSynonymGroupsLayout = (LinearLayout) v.findViewById(R.id.synonymsGroupsLayout);
        mSynonymGroups = (TextView) v.findViewById(R.id.synonyms);

        // Contacts
        mContactsLayout = (LinearLayout) v.findViewById(R.id.contactsLayout);
        mContactsRecyclerView = (RecyclerView) v.findViewById(R.id.contactsList);
        mContactsRecyclerView.setHasFixedSize(true);
        mContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mContactsRecyclerView.addItemDecoration(separator);

        // Logo
        mLogo = (ImageView) v.findViewById(R.id.exhibitorLogo);

        // The following prevents the RecyclerView from taking the focus, so the parent view will scroll.
        mProductRecyclerView.setNestedScrollingEnabled(false);
        // All seven lists sit inside the scrolling page, so each one has nested scrolling turned
        // off and shows its full content while the page scrolls.
        mDownloadRecyclerView.setNestedScrollingEnabled(false);
        mPressRecyclerView.setNestedScrollingEnabled(false);
        mVideoRecyclerView.setNestedScrollingEnabled(false);
        mJobOfferRecyclerView.setNestedScrollingEnabled(false);
        mSpecialRecyclerView.setNestedScrollingEnabled(false);
        mContactsRecyclerView.setNestedScrollingEnabled(false);

        // The returned view has no content yet; the sections are filled on the first onResume.
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Line breaks change with the new width, so the more buttons are checked again, and the
        // image strip is resized to the new screen size.
        checkVisibilityOfMoreButton();

        resizeImage();
    }

    /**
     * Sets the image strip to the smaller screen dimension; for example a 1080 x 1920 portrait
     * screen and the same screen turned to landscape both give a width of 1080, so the strip keeps
     * its width on rotation. Height is left untouched.
     */
    private void resizeImage() {
        if (mAboutUsImgLayout != null) {
            ViewGroup.LayoutParams params = mAboutUsImgLayout.getLayoutParams();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Reads the metrics of the default display through the activity, so it is called only
            // while attached (from onCreateView and onConfigurationChanged).
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            params.width = Math.min(screenWidth, screenHeight);

            mAboutUsImgLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means progress callbacks reach this
        // fragment only while it is in the foreground.
        super.onResume();
        // register us as download listener, to get notified about the progress of downloads.
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager != null) {
            downloadManager.addDownloadListener(this);
        }

        String exhibitorId = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            exhibitorId = bundle.getString("id");
            // The dropdown flag is read before setExhibitorId so that addLocation already uses it
            // when it rebuilds the location rows.
            mDropDownOpened = bundle.getBoolean(DROPDOWN_OPENED);
        }

        // Runs on every resume, so the page is rebuilt each time the fragment comes back; a
        // missing id leaves mExhibitor at its earlier value, which is then shown again.
        setExhibitorId(exhibitorId);
    }

    @Override
    public void onPause() {
        // Removes the listener added in onResume so the download manager stops calling into a
        // paused fragment.
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager != null) {
            downloadManager.removeDownloadListener(this);
        }
        super.onPause();
    }

    /**
     * Present the exhibitor information on the screen
     *
     * @param e The exhibitor to be shown
     */
    private void showExhibitorDetails(Exhibitor e) {
        // Does nothing but the more-button check unless the exhibitor, the app and the fair
        // configuration are all present.
        MesseFrankfurtApp mApp = getFairApp();
        FairConfiguration fairConfiguration = getFairConfiguration();

        if ((e != null) && (mApp != null) && (fairConfiguration != null)) {
            int highlightColor = getHighlightColor();
            String fairId = e.getFairId();
            // The two views switch in opposite directions: a parallel fair exhibitor gets the link
            // card and no common actions, any other exhibitor gets the reverse.
            boolean isParallelFair = fairConfiguration.isParallelFair(fairId);

            mParallelFairLayout.setVisibility(isParallelFair ? View.VISIBLE : View.GONE);
            mCommonActionsLayout.setVisibility(isParallelFair ? View.GONE : View.VISIBLE);

            if (isParallelFair) {
                String parallelFairDescription = fairConfiguration.getParallelFairDescription(fairId);
                mParallelFairDescription.setText(parallelFairDescription);

                String parallelFairTitle = fairConfiguration.getParallelFairLinkTitle(fairId);
                mParallelFairLinkTitle.setText(parallelFairTitle);
                mParallelFairLinkTitle.setTextColor(highlightColor);

                String parallelFairAppName = fairConfiguration.getParallelFairPackageName(fairId);

                // The lambda captures the package name and exhibitor id as read now;
                // openParallelFairApp ignores the tap if either is empty.
                mParallelFairLinkTitle.setOnClickListener(v -> openParallelFairApp(parallelFairAppName, e.getId()));
            }

            // Name
            String name = e.getName();
            // A null name leaves both the large and the sticky title unchanged.
            if (name != null) {
                mName.setText(name);
                mNameSticky.setText(name);
            }

            // Logo
            String logo = e.getLogo();
            // Without a logo the whole app bar is removed and onAlphaChanged(1.0f) is called as if
            // the header were fully collapsed, which makes the sticky name bar visible right away.
            if (logo != null) {
                // Set the logo image
                mApp.loadLogoInto(logo, mLogo);
            } else {
                // No logo, remove the logo layout items
                mAppBarLayout.setVisibility(View.GONE);
                onAlphaChanged(1.0f);
            }

            //Locations (Stand)
            Exhibitor.Locations locations = e.getLocations();
            // Both containers are cleared before rows are added, because this method runs again on
            // every resume and would otherwise add duplicate rows.
            if (locations != null && locations.size() > 0) {
                DataModelManager manager = getDataModelManager();

                // Remove the views of previously shown locations
                if (mLocations.getChildCount() > 0) {
                    mLocations.removeAllViews();
                }
                mLocations.removeAllViews();
                mLocationsZvu.removeAllViews();

                for (Exhibitor.Location location : locations) {
                    List<IListContent> representedExhibitors;
                    // The list of exhibitors shown under a row depends on its type: a ZVU location
                    // lists only its main exhibitor and goes into mLocationsZvu, a SAO location
                    // lists its additional exhibitors, and any other type lists its represented
                    // exhibitors; the last two go into mLocations.
                    if (Exhibitor.Location.TYPE_ZVU.equals(location.getType())) {
                        representedExhibitors = manager.getExhibitorList(Arrays.asList(new String[]{location.getMainExhibitor()}), true);
                        addLocation(mLocationsZvu, location, representedExhibitors);
                    } else if (Exhibitor.Location.TYPE_SAO.equals(location.getType())) {
                        representedExhibitors = manager.getExhibitorList(location.getAdditionalExhibitors(), true);
                        addLocation(mLocations, location, representedExhibitors);
                    } else {
                        representedExhibitors = manager.getExhibitorList(location.getRepresentedExhibitors(), true);
                        addLocation(mLocations, location, representedExhibitors);
                    }
                }
            }
            // Update location text
            boolean withStaff = mLocationsZvu.getChildCount() != 0;
            mTextLocations.setText(withStaff ? R.string.exhibitor_locations_with_staff : R.string.exhibitor_locations);
            mLocationsLayout.setVisibility(mLocations.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            mLocationsZvuLayout.setVisibility(mLocationsZvu.getChildCount() == 0 ? View.GONE : View.VISIBLE);

            //Full Address Informations
            // Address
            Exhibitor.Address address = e.getAddress();

            // Builds the address line by line and skips null or empty parts; street "X Street 1",
            // zip "12345" and city "Y" give "X Street 1\n12345 Y\n" followed by the display name
            // for the ISO3 country code.
            if (address != null) {
                String zip = address.getZip();
                String city = address.getCity();
                String street = address.getStreet();
                String country = address.getCountryIso3();
                String fullAddress = "";

                if (street != null && !street.isEmpty()) {
                    fullAddress += street + "\n";
                }

                if (zip != null && !zip.isEmpty()) {
                    fullAddress += zip + " ";
                }

                if (city != null && !city.isEmpty()) {
                    fullAddress += city + "\n";
                }

                if (country != null && !country.isEmpty()) {
                    fullAddress += getCountryName(country);
                }

                // Only a fully empty result hides the address row; the phone, fax and e-mail rows
                // below are decided on their own.
                if (!fullAddress.isEmpty()) {
                    mAddress.setText(fullAddress);
                } else {
                    mAddressLayout.setVisibility(View.GONE);
                }

                // Phone
                String phone = address.getTel();

                // The number is made clickable and highlighted only when the device can place
                // calls; otherwise it stays plain text.
                if (phone != null && !phone.isEmpty()) {
                    mPhoneNumber.setText(address.getTel());

                    // onClick dials whatever text the view shows, so the text set here is also the
                    // number that gets dialed.
                    if (mApp.canMakePhoneCalls()) {
                        mPhoneNumber.setTextColor(highlightColor);
                        mPhoneNumber.setOnClickListener(this);
                    }
                } else {
                    mPhoneLayout.setVisibility(View.GONE);
                }

                // Fax
                String fax = address.getFax();

                if (fax != null && !fax.isEmpty()) {
                    mFaxNumber.setText(address.getFax());
                } else {
                    mFaxLayout.setVisibility(View.GONE);
                }

                // E-Mail
                String email = address.getEmail();

                // Unlike the phone, the e-mail is always clickable; onClick builds a mailto URI
                // from the shown text.
                if (email != null && !email.isEmpty()) {
                    mEmail.setText(address.getEmail());
                    mEmail.setTextColor(highlightColor);
                    mEmail.setOnClickListener(this);
                } else {
                    mEmailLayout.setVisibility(View.GONE);
                }

            } else {
                // Without an address object the whole card is removed, including the phone, fax
                // and e-mail rows.
                mFullAddressLayout.setVisibility(View.GONE);
            }

            // Website
            String mappingUrl = e.getHomepage();

            // Only null hides the website row; the shown text is exactly what onClick opens later.
            if (mappingUrl != null) {
                mWebsite.setText(mappingUrl);
                mWebsite.setTextColor(highlightColor);
                mWebsite.setOnClickListener(this);
            } else {
                mWebsiteLayout.setVisibility(View.GONE);
            }

            // Social media
            List<Exhibitor.ExhibitorSocial> links = e.getSocial();

            if (null != links) {
                // Cleared first so that a resume does not add the icons a second time.
                mSocial.removeAllViews();

                for (Exhibitor.ExhibitorSocial link : links) {
                    ImageView view = (ImageView) LayoutInflater.from(mApp).inflate(R.layout.image_view_social, mSocial, false);
                    // -1 marks that no icon matched; network names are compared exactly, so only
                    // these nine lowercase values produce an icon.
                    int drawableId = -1;

                    String network = link.getNetwork();
                    if (network != null) {
                        if (network.equals("facebook")) {
                            drawableId = R.drawable.ic_socialmedia_facebook;
                        } else if (network.equals("instagram")) {
                            drawableId = R.drawable.ic_socialmedia_instagram;
                        } else if (network.equals("linkedin")) {
                            drawableId = R.drawable.ic_socialmedia_linkedin;
                        } else if (network.equals("pinterest")) {
                            drawableId = R.drawable.ic_socialmedia_pinterest;
                        } else if (network.equals("twitter")) {
                            drawableId = R.drawable.ic_socialmedia_twitter;
                        } else if (network.equals("wechat")) {
                            drawableId = R.drawable.ic_socialmedia_wechat;
                        } else if (network.equals("weibo")) {
                            drawableId = R.drawable.ic_socialmedia_weibo;
                        } else if (network.equals("xing")) {
                            drawableId = R.drawable.ic_socialmedia_xing;
                        } else if (network.equals("youtube")) {
                            drawableId = R.drawable.ic_socialmedia_youtube;
                        }

                        // Links with an unknown network are skipped and their inflated view is
                        // never added.
                        if (drawableId == -1) {
                            continue;
                        }

                        // Every icon is tinted with the fair's highlight color.
                        view.setImageDrawable(mApp.getResources().getDrawable(drawableId));
                        view.setColorFilter(highlightColor);

                        // The click can arrive after the fragment was detached, so it returns
                        // early in that case; otherwise it opens the link titled with the
                        // exhibitor name and tracks the network.
                        view.setOnClickListener(v -> {
                            if (!isAdded()) {
                                // we are not attached anymore
                                return;
                            }

                            openLink(link.getUrl(), e.getName());
                            trackSocialLinkClick(link.getNetwork(), e.getName());
                        });

                        mSocial.addView(view);
                    }
                }
            } else {
                mSocialLayout.setVisibility(View.GONE);
            }

            // About us
            com.misalia.messefrankfurt.model.Description descriptionObject = e.getDescription();

            List<String> images = null;
            String descriptionText = null;

            if (descriptionObject != null) {
                // Images
                images = descriptionObject.getImages();
                ImageView view;

                // Images are cleared and added again on each call; every one is inflated with
                // mAboutUsLayout as the parent for its layout params and then added to the image
                // strip.
                if (images != null) {
                    mAboutUsImgLayout.setVisibility(View.VISIBLE);
                    mAboutUsImgLayout.removeAllViews();

                    for (String image : images) {
                        view = (ImageView) LayoutInflater.from(getActivity())
                                .inflate(R.layout.image_view_about_us, mAboutUsLayout, false);
                        mApp.loadImageInto(image, view);
                        mAboutUsImgLayout.addView(view);
                    }
                }

                // Text
                descriptionText = descriptionObject.getText();

                if (descriptionText != null && !descriptionText.isEmpty()) {
                    // The HTML is rendered with its links in the highlight color; whether the more
                    // button appears is decided later by checkVisibilityOfMoreButton.
                    mAboutUsText.setText(Html.fromHtml(descriptionText));
                    mAboutUsText.setLinkTextColor(highlightColor);
                    mAboutUsTextMoreButton.setTextColor(highlightColor);
                } else {
                    mAboutUsText.setVisibility(View.GONE);
                    mAboutUsTextMoreButton.setVisibility(View.GONE);
                }
            }

            // Remove About Us Section
            if (images == null && descriptionText == null) {
                mAboutUsLayout.setVisibility(View.GONE);
            }

            // Specification
            String specification = e.getSpecification();

            // The specification is also HTML; its more button is shown only if the text gets cut,
            // as checked at the end of this method.
            if (specification != null && !specification.isEmpty()) {
                mSpecification.setText(Html.fromHtml(specification));
                mSpecification.setLinkTextColor(highlightColor);
                mMoreSpecsButton.setTextColor(highlightColor);
            } else {
                mSpecificationLayout.setVisibility(View.GONE);
            }

            // Product Groups
            String productGroupName;
            // Category ids are resolved through the data model's category map; ids with no entry
            // are skipped, so ids [a, b, c] where b is unknown give "NameA, NameC".
            DataModelManager modelManager = mApp.getDataModelManager();
            List<String> productGroupIds = e.getCategories();
            // The same builder is reused for keywords and synonyms after setLength(0); a separator
            // is added only when the builder already has text, so there is never a leading comma.
            StringBuilder builder = new StringBuilder();

            if (productGroupIds != null) {
                LinkedHashMap<String, Category> productGroups = modelManager.getCategories();

                for (String productGroupId : productGroupIds) {
                    Category group = productGroups.get(productGroupId);

                    if (group != null) {
                        productGroupName = group.getName();
                        if (builder.length() != 0) {
                            builder.append(", ");
                        }
                        builder.append(productGroupName);
                    }
                }
            }
            mProductGroups.setText(builder.toString());
            // Hide the product group section, if it is empty
            mProductGroupsLayout.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);

            // Videos, press, downloads, job offers and contacts use this listener from the base
            // class, while products and specials pass this fragment and end up in
            // onListContentClick below.
            IListContent.OnClickListener clickListener = getListContentOnClickListener();

            // Videos
            ArrayList videos = new ArrayList<>(e.getVideos());

            // The ArrayList copy constructor throws on null, so getVideos, and likewise the
            // download, press and job offer getters below, must return a collection.
            if ((mVideoRecyclerView != null) && (videos.size() > 0)) {
                // Each adapter receives the exhibitor id and the "Exhibitor" label along with the
                // item layout and the highlight color.
                mVideoAdapter = new ListContentRecyclerViewAdapter(mApp, videos, clickListener, R.layout.list_item_video, e.getId(), "Exhibitor", highlightColor);
                mVideoRecyclerView.setAdapter(mVideoAdapter);
            } else {
                // Remove the layout
                mVideoLayout.setVisibility(View.GONE);
            }

            // Press
            ArrayList press = new ArrayList<>(e.getExhibitorDownloads());

            if ((mPressRecyclerView != null) && (press.size() > 0)) {
                mPressAdapter = new ListContentRecyclerViewAdapter(mApp, press, clickListener, R.layout.list_item_download, e.getId(), "Exhibitor", highlightColor);
                mPressRecyclerView.setAdapter(mPressAdapter);
            } else {
                // Remove the layout
                mPressLayout.setVisibility(View.GONE);
            }

            // Download
            ArrayList downloads = new ArrayList<>(e.getDownloads());

            if ((mDownloadRecyclerView != null) && (downloads.size() > 0)) {
                // Only the downloads adapter also gets this fragment as its OnIconClickListener,
                // so its icons start onIconClick; setDownloadProgress also searches this adapter.
                mDownloadAdapter = new ListContentRecyclerViewAdapter(mApp, downloads, clickListener, R.layout.list_item_download, e.getId(), "Exhibitor", highlightColor, this);
                mDownloadRecyclerView.setAdapter(mDownloadAdapter);
            } else {
                // Remove the layout
                mDownloadLayout.setVisibility(View.GONE);
            }

            // Job Offer
            ArrayList jobOffers = new ArrayList<>(e.getJobOffers());

            if ((mJobOfferRecyclerView != null) && (jobOffers.size() > 0)) {
                mJobOfferAdapter = new ListContentRecyclerViewAdapter(mApp, jobOffers, clickListener, R.layout.list_item_download, e.getId(), "Exhibitor", highlightColor);
                mJobOfferRecyclerView.setAdapter(mJobOfferAdapter);
            } else {
                // Remove the layout
                mJobOfferLayout.setVisibility(View.GONE);
            }

            // Products
            List productIds = e.getProducts();

            // Product ids are resolved into product objects by the data model; a null id list and
            // an empty result both hide the section.
            if (productIds != null) {
                ArrayList productList = new ArrayList<>(modelManager.getProducts(productIds));

                if ((mProductRecyclerView != null) && (productList.size() > 0)) {
                    mProductAdapter = new ListContentRecyclerViewAdapter(mApp, productList, this, R.layout.list_item_product);
                    mProductRecyclerView.setAdapter(mProductAdapter);
                } else {
                    // Remove the layout
                    mProductLayout.setVisibility(View.GONE);
                }
            } else {
                // Remove the layout
                mProductLayout.setVisibility(View.GONE);
            }

            // Specials
            List<String> specialIds = e.getSpecials();
            LinkedHashMap specialMap = modelManager.getSpecials();

            // The section needs both the exhibitor's special ids and a non-empty specials map;
            // each id is looked up in that map and ids without an entry are dropped, keeping the
            // order of specialIds.
            if ((specialIds != null) && (specialIds.size() > 0) && (specialMap != null) && (specialMap.size() > 0)) {
                if (mSpecialRecyclerView != null) {
                    ArrayList data = new ArrayList<>();
                    for (String specialId : specialIds) {
                        if (specialMap.get(specialId) != null) {
                            data.add(specialMap.get(specialId));
                        }
                    }

                    mSpecialAdapter = new ListContentRecyclerViewAdapter(mApp, data, this, R.layout.list_item_special);
                    mSpecialRecyclerView.setAdapter(mSpecialAdapter);
                } else {
                    mSpecialLayout.setVisibility(View.GONE);
                }
            } else {
                mSpecialLayout.setVisibility(View.GONE);
            }

            // Shop links
            List<Exhibitor.ShopLink> shopLinks = e.getShopLink();

            // A link without a title shows its URL instead; links with neither are skipped, and if
            // none remain the section is hidden.
            if (shopLinks != null) {
                mShopLinks.removeAllViews();
                for (Exhibitor.ShopLink link : shopLinks) {
                    if (link != null) {
                        TextView textView = (TextView) LayoutInflater.from(mApp).inflate(R.layout.text_view_location, mShopLinks, false);

                        String title = link.getTitle();
                        if (title == null || title.isEmpty()) {
                            title = link.getURL();
                        }

                        if (title != null && !title.isEmpty()) {
                            textView.setText(title);
                            textView.setTextColor(highlightColor);

                            textView.setOnClickListener(v -> {
                                if (!isAdded()) {
                                    // we are not attached anymore
                                    return;
                                }

                                // Opens the stored URL with no title, whatever text the row shows.
                                openLink(link.getURL(), null);
                            });

                            mShopLinks.addView(textView);
                        }
                    }
                }

                // Hide the shop link section, if it does not contain any links
                if (mShopLinks.getChildCount() == 0) {
                    mShopLinkLayout.setVisibility(View.GONE);
                }
            } else {
                mShopLinkLayout.setVisibility(View.GONE);
            }

            // Keywords
            builder.setLength(0);
            if (e.getKeywords() != null) {
                for (String keyword : e.getKeywords()) {
                    if (!TextUtils.isEmpty(keyword)) {
                        if (builder.length() != 0) {
                            builder.append(", ");
                        }
                        builder.append(keyword);
                    }
                }
            }
            mKeywordGroups.setText(builder.toString());
            // Hide the keyword section, if it is empty
            mKeywordGroupsLayout.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);

            // Synonyms
            builder.setLength(0);
            // Built the same way as the keywords: empty entries are dropped and the section is
            // hidden when nothing is left.
            if (e.getSynonyms() != null) {
                for (String synonym : e.getSynonyms()) {
                    if (!TextUtils.isEmpty(synonym)) {
                        if (builder.length() != 0) {
                            builder.append(", ");
                        }
                        builder.append(synonym);
                    }
                }
            }
            mSynonymGroups.setText(builder.toString());
            // Hide the synonym section, if it is empty
            mSynonymGroupsLayout.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);

            // Contacts
            ArrayList data = null;
            // data stays null for a null or empty contact list, which leads to the else branch
            // below.
            if (e.getContacts() != null && e.getContacts().size() > 0) {
                data = new ArrayList<>(e.getContacts());
            }

            if ((mContactsRecyclerView != null) && (data != null) && (data.size() > 0)) {
                mContactsAdapter = new ListContentRecyclerViewAdapter(mApp, data,
                        clickListener, R.layout.list_item_exhibitor_contact, e.getName(), "contact_person", highlightColor);
                mContactsRecyclerView.setAdapter(mContactsAdapter);
            } else {
                // Remove the layout
                mContactsLayout.setVisibility(View.GONE);
            }
        }

        // Runs even when no exhibitor was shown; the check itself only acts on sections that are
        // still VISIBLE.
        checkVisibilityOfMoreButton();
    }

    /**
     * Sends nothing when the app or its tracking manager is missing; for network "xing" the action
     * is "exhibitor_social_xing" and the label is "xing_" followed by the exhibitor name.
     */
    private void trackSocialLinkClick(String network, String exhibitorName) {
        MesseFrankfurtApp mApp = getFairApp();
        if (mApp == null || mApp.getTrackingManager() == null) {
            return;
        }
        mApp.getTrackingManager().trackAction(String.format("%s_%s", "exhibitor_social", network), "36", String.format("%s_%s", network, exhibitorName), false);
    }

    /**
     * Add exhibitor location to view
     */
    private void addLocation(LinearLayout layout, Exhibitor.Location location, List<IListContent> represented) {
        // Inflates one location row into the given container; a null location adds nothing.
        if (location != null) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.inc_exhibitor_location, layout, false);

            // Get the hall from the booth
            String boothId = location.getBoothId();
            String hall;
            // A booth that is not found gives a null hall, which is passed on to isActiveHall and
            // to the hall plan handler.
            Booth booth = getFairApp().getDataModelManager().getBooth(boothId);
            if (booth != null) {
                hall = booth.getHall();
            } else {
                hall = null;
            }

            int highlightColor = getHighlightColor();

            // Get the formatted location text
            String text = Exhibitor.formatLocation(getContext(), location);

            TextView title = (TextView) view.findViewById(R.id.location_title);
            TextView subtitle = (TextView) view.findViewById(R.id.location_subtitle);
            final ImageView toggle = (ImageView) view.findViewById(R.id.location__exhibitor_toggle);
            // The toggle is tinted here and again after each image change, because setting a new
            // image resource drops the earlier tint.
            TintUtils.tintImage(toggle, highlightColor);
            final RecyclerView exhibitors = (RecyclerView) view.findViewById(R.id.exhibitorList);

            // Set the texts
            title.setText(text);

            // Set the colors and functionality
            if (getFairConfiguration().isActiveHall(hall)) {
                title.setTextColor(highlightColor);
                // The hall plan opens with the booth of this row but with mExhibitor, the
                // exhibitor of the page, not one of the exhibitors listed under the row.
                title.setOnClickListener(view1 -> {
                    if (!isAdded()) {
                        // we are not attached anymore
                        return;
                    }

                    trackAction("exhibitors_in_map", "19", mExhibitor.getName());

                    openHallPlan(hall, boothId, mExhibitor);
                });
            } else {
                // Locations in halls that are not active show in plain text and cannot be tapped.
                title.setTextColor(getResources().getColor(R.color.light_black));
            }

            boolean hasExhibitors = (represented != null) && (represented.size() > 0);

            // Add the custom exhibitor view, that will show the exhibitors.
            subtitle.setVisibility(hasExhibitors ? View.VISIBLE : View.GONE);
            toggle.setVisibility(hasExhibitors ? View.VISIBLE : View.GONE);
            // The list visibility follows mDropDownOpened, the single flag shared by all location
            // rows.
            exhibitors.setVisibility(mDropDownOpened ? View.VISIBLE : View.GONE);

            if (hasExhibitors) {
                // One exhibitor is named in the subtitle; more are shown as a count, so three
                // represented exhibitors give the count string with 3.
                if (represented.size() == 1) {
                    subtitle.setText(getString(R.string.exhibitor_location_with_exhibitor, represented.get(0).getDisplayTitle()));
                } else {
                    subtitle.setText(getString(R.string.exhibitor_location_with_exhibitor_count, represented.size()));
                }

                // Flips the activated state, swaps the arrow, and writes the new state into the
                // arguments under DROPDOWN_OPENED, so the next onResume rebuilds every row
                // expanded or collapsed to match.
                toggle.setOnClickListener(view1 -> {
                    boolean activated = !toggle.isActivated();
                    toggle.setActivated(activated);
                    toggle.setImageResource(activated ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
                    TintUtils.tintImage(toggle, highlightColor);
                    exhibitors.setVisibility(activated ? View.VISIBLE : View.GONE);
                    Bundle args = getArguments();
                    args.putBoolean(DROPDOWN_OPENED, activated);
                    setArguments(args);
                });

                // Tapping an exhibitor in a location list opens another details page for that
                // exhibitor by id; the two-id callback does nothing.
                ListContentStickyViewAdapter adapter = new ListContentStickyViewAdapter<>(getFairApp(), represented, new IListContent.OnClickListener() {
                    @Override
                    public void onListContentClick(IListContent contentAsset) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", contentAsset.getId());
                        showFragment(ExhibitorDetailsFragment.class, bundle);
                    }

                    @Override
                    public void onListContentClick(String oldId, String newId, IListContent contentAsset) {
                    }

                }, R.layout.list_item_exhibitor, getHighlightColor());
                // The inner list is sized by its content and does not scroll on its own, like the
                // other lists on the page.
                exhibitors.setHasFixedSize(true);
                exhibitors.setLayoutManager(new LinearLayoutManager(getActivity()));
                exhibitors.setNestedScrollingEnabled(false);
                exhibitors.setAdapter(adapter);
            }

            // Add the view to the layout
            layout.addView(view);
        }
    }

    /**
     * Both the package name and the exhibitor id must be non-empty; otherwise the tap is ignored.
     */
    private void openParallelFairApp(String packageName, String exhibitorId) {
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(exhibitorId)) {
            startAppOrOpenStore(packageName, INTENT_TAG_EXHIBITOR, exhibitorId);
        }
    }

    /**
     * retrieve the country name, from the country code.
     *
     * @param isoCode The ISO3 country code
     * @return The country name.
     */
    private String getCountryName(String isoCode) {
        // Delegates the lookup of the display name for an ISO3 code to DataModelManager.
        return DataModelManager.getCountryDisplayName(isoCode);
    }

    /**
     * A null id, app or data model manager leaves mExhibitor unchanged, so a previously loaded
     * exhibitor is still shown.
     */
    private void setExhibitorId(String id) {
        MesseFrankfurtApp app = getFairApp();
        if ((id != null) && (app != null)) {
            DataModelManager dataModelManager = app.getDataModelManager();
            if (dataModelManager != null) {
                mExhibitor = dataModelManager.getExhibitorById(id, true);
            }
        }

        // Order matters: checkForAppointment runs first, then the sections are filled, then the
        // common actions get the same exhibitor and app.
        if (mExhibitor != null) {
            checkForAppointment(mExhibitor);

            showExhibitorDetails(mExhibitor);
            mCommonActions.init(mExhibitor, app);
        }
    }

    /**
     * Only ever shows a more button and never hides one; onClick hides it again after expanding
     * the text.
     */
    private void checkVisibilityOfMoreButton() {
        // Check the about us text.
        if (mAboutUsLayout != null && mAboutUsText != null && mAboutUsTextMoreButton != null && mAboutUsLayout.getVisibility() == View.VISIBLE) {
            // Posted so that it runs after layout, because getLayout returns null before the text
            // view has been measured; a positive ellipsis count on the last visible line means the
            // text was cut.
            mAboutUsText.post(() -> {
                Layout layout = mAboutUsText.getLayout();
                if (layout != null) {
                    int linesCount = layout.getLineCount();
                    if (linesCount > 0) {
                        int ellipsisCount = layout.getEllipsisCount(linesCount - 1);
                        if (ellipsisCount > 0) {
                            mAboutUsTextMoreButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // Check the specification text.
        if (mSpecificationLayout != null && mSpecification != null && mMoreSpecsButton != null && mSpecificationLayout.getVisibility() == View.VISIBLE) {
            // Same check as above for the specification text and its own more button.
            mSpecification.post(() -> {
                Layout layout = mSpecification.getLayout();
                if (layout != null) {
                    int linesCount = layout.getLineCount();
                    if (linesCount > 0) {
                        int ellipsisCount = layout.getEllipsisCount(linesCount - 1);
                        if (ellipsisCount > 0) {
                            mMoreSpecsButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks can be delivered after the fragment was detached, so everything is skipped then.
        if (!isAdded()) {
            // we are not attached anymore
            return;
        }

        if (view == mBackButton) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (view == mAboutUsTextMoreButton) {
            // Set the max lines of the text
            mAboutUsText.setMaxLines(Integer.MAX_VALUE);

            // Hide the "more" button
            mAboutUsTextMoreButton.setVisibility(View.GONE);

            trackAction("exhibitors_companypresentation", "23", mExhibitor.getName());
        } else if (view == mPhoneNumber) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhoneNumber.getText().toString())));
            trackAction("exhibitors_phone", "21", mExhibitor.getName());
        } else if (view == mEmail) {
            startIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail.getText().toString())));
            trackAction("exhibitors_email", "22", mExhibitor.getName());
        } else if (view == mWebsite) {
            // The website text is opened as a link with no title.
            openLink(mWebsite.getText().toString(), null);
        } else if (view == mMoreSpecsButton) {
            // Set the max lines of the text
            mSpecification.setMaxLines(Integer.MAX_VALUE);

            // Hide the "more" button
            mMoreSpecsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Get all locations, which are active
     *
     * @return A list of locations which are active
     */
    private List<Exhibitor.Location> getActiveLocations() {
        // Returns an empty list, never null, when there are no locations or no configuration; null
        // entries and locations in halls that are not active are left out.
        final FairConfiguration fairConfiguration = getFairConfiguration();
        final List<Exhibitor.Location> ret = new ArrayList<>();
        final List<Exhibitor.Location> locations = mExhibitor.getLocations();

        if (locations != null && fairConfiguration != null) {
            for (Exhibitor.Location location : locations) {
                if ((location != null) && fairConfiguration.isActiveHall(location.getHall())) {
                    ret.add(location);
                }
            }
        }
        return ret;
    }

    @Override
    public void addAppointment(IListContent listContent) {
        // Anything other than an Exhibitor is ignored; the event is built as a calendar edit
        // intent with ALL_DAY set to false.
        if (listContent instanceof Exhibitor) {
            Exhibitor e = (Exhibitor) listContent;
            Intent calIntent = new Intent(Intent.ACTION_EDIT);
            calIntent.setData(CalendarContract.Events.CONTENT_URI);
            calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);

            // Set the title of the event.
            String title = e.getDisplayTitle();
            if (title != null && !title.isEmpty()) {
                calIntent.putExtra(CalendarContract.Events.TITLE, title);
            }

            String description = "";
            // A reference block with the exhibitor id is always appended; text "Hello" and id "42"
            // give "Hello\n\n---\n\nfilter-reference: 42", and with no text the description is
            // just that block, leading newlines included.
            String id = String.format("\n\n---\n\n%s: %s", "filter-reference", listContent.getId());
            com.misalia.messefrankfurt.model.Description descriptionObject = e.getDescription();

            // HTML is reduced to plain text before it goes into the calendar description.
            if (descriptionObject != null && !TextUtils.isEmpty(descriptionObject.getText())) {
                description = Html.fromHtml(descriptionObject.getText()).toString();
            }

            if (!TextUtils.isEmpty(description)) {
                description = String.format("%s%s", description, id);
            } else {
                description = id;
            }

            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            // Set the location of the event.
            String location = e.getDisplayLocation();
            if (location != null && !location.isEmpty()) {
                calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            }
            // The event location is added only when the exhibitor has a non-empty display
            // location; the calendar app on the device handles the intent.
            startActivity(calIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // On request code 5 the read-calendar permission is requested, but only when the host is
        // MainActivity.
        if (requestCode == 5) {
            if (getActivity() instanceof MainActivity) {
                askForPermission(android.Manifest.permission.READ_CALENDAR, MainActivity.PERMISSION_REQUEST_READ_CALENDAR, getString(R.string.permission_read_calendar_title), getString(R.string.permission_read_calendar_text));
            }
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // Once the permission for request code 5 is granted, the appointment check is repeated for
        // the current exhibitor.
        if (requestCode == 5) {
            checkForAppointment(mExhibitor);
        }
    }

    /**
     * Get the exhibitor to which this details view belongs.
     */
    public Exhibitor getExhibitor() {
        // Null until the first successful setExhibitorId.
        return mExhibitor;
    }

    @Override
    public void onListContentClick(IListContent listContent) {
        // Only Product items open a product page, with the product id and, when known, the id of
        // the exhibitor as "exhibitorId"; items of other types are ignored.
        if (listContent instanceof Product) {
            Bundle bundle = new Bundle();
            bundle.putString("id", listContent.getId());
            if (mExhibitor != null) {
                bundle.putString("exhibitorId", mExhibitor.getId());
            }
            showFragment(ProductDetailsFragment.class, bundle);
        }
    }

    @Override
    public void onListContentClick(String oldId, String newId, IListContent listContent) {
        // not used here
    }

    /**
     * A finished download is shown as 100 percent progress in the list.
     */
    @Override
    public void onDownloadFinished(String assetId) {
        setDownloadProgress(assetId, 100);
    }

    @Override
    public void onProgress(String assetId, int progress) {
        setDownloadProgress(assetId, progress);
    }

    /**
     * Failure reports only show the message; no list item is changed.
     */
    @Override
    public void onDownloadFailed(String message) {
        showNotification(message);
    }

    /**
     * Scans the downloads adapter for the first Download with the given id and updates it only
     * when the value changed, so reporting 40 twice redraws the row only once; ids that are not
     * found and a detached fragment change nothing.
     */
    public void setDownloadProgress(String assetId, int progress) {
        boolean updateList = false;
        if (mDownloadAdapter != null && isAdded()) {
            // Search the list for the corresponding item
            int position = -1;
            for (int index = 0; index < mDownloadAdapter.getItemCount(); index++) {
                IListContent listItem = mDownloadAdapter.getItem(index);
                if (listItem instanceof Download && TextUtils.equals(listItem.getId(), assetId)) {
                    position = index;
                    // Update only if it differs from the old value.
                    if (((Download) listItem).getProgress() != progress) {
                        ((Download) listItem).setProgress(progress);
                        updateList = true;
                    }
                    break;
                }
            }

            // update the list to display the new progress bar.
            if (updateList && position >= 0 && getActivity()!= null) {
                final int finalPosition = position;
                // The redraw is posted to the UI thread, so this method can be called from any
                // thread.
                getActivity().runOnUiThread(() ->
                        mDownloadAdapter.notifyItemChanged(finalPosition));
            }
        }
    }

    /**
     * Starts a download only for a Download with a file, inside MainActivity with a fair
     * configuration and a download manager; the target file name comes from the title and the URL.
     */
    @Override
    public void onIconClick(IListContent listContent) {
        if (listContent instanceof Download) {
            Download download = (Download) listContent;
            String url = download.getFile();
            MesseFrankfurtApp app = getFairApp();
            if ((url != null) && (getActivity() instanceof MainActivity) && (app != null)) {
                String title = download.getTitle();
                FairConfiguration cfg = ((MainActivity) getActivity()).getFairConfiguration();
                if (cfg != null) {
                    String downloadUrl = cfg.buildDownloadUrl(url);
                    DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
                    if (downloadManager != null) {
                        String name = Download.createSaveName(title, url);
                        File file = app.createFile(name);
                        // A file that already exists is not downloaded again and nothing is shown;
                        // without a network the user gets a notification instead.
                        if (!file.exists()) {
                            if (app.isNetworkAvailable()) {
                                Uri target = Uri.fromFile(file);
                                // The asset id is passed along so that progress callbacks can find
                                // the matching row in setDownloadProgress.
                                downloadManager.downloadFile(Uri.parse(downloadUrl), name, target, listContent.getId(), "reserve_download", app);
                            } else {
                                ((MainActivity)getActivity()).showNotification(getString(R.string.no_network));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The header fades twice as fast as the offset grows: alpha 0 gives 1, 0.25 gives 0.5, and 0.5
     * gives 0.
     */
    @Override
    public void onAlphaChanged(float alpha) {

        // set the visibility of the sticky top layout
        if (mNameLayoutSticky != null && mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout.setAlpha(1 - 2 * alpha);
            // show the sticky name bar only when the header is fully collapsed
            if (alpha == 1) {
                mNameLayoutSticky.setVisibility(View.VISIBLE);
            } else {
                mNameLayoutSticky.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The titles shrink by the offset and the logo twice as fast; 0.25 gives a title scale of 0.75
     * and a logo scale of 0.5.
     */
    @Override
    public void onTextSizeChanged(float alpha) {
        if (mName != null && mNameSticky != null && mLogo != null) {

            // scale the title and the logo
            mName.setScaleX(1 - alpha);
            mName.setScaleY(1 - alpha);
            mNameSticky.setScaleX(1 - alpha);
            mNameSticky.setScaleY(1 - alpha);
            mLogo.setScaleX(1 - 2 * alpha);
            mLogo.setScaleY(1 - 2 * alpha);
        }
    }

    /**
     * Required by DataDownloadListener; progress is handled in onProgress instead.
     */
    @Override
    public void completeProgress(int progress) {
        // nothing to do here
    }

    @Override
    public int getFragmentType() {
        // Marks this fragment as a details page for the base class and the host.
        return TYPE_DETAILS;
    }
}

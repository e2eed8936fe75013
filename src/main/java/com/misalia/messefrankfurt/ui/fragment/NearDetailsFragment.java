/*
 * Shows the detail screen for one beacon, looked up by the id in the fragment arguments.
 * onCreateView binds every view into fields and then calls setBeaconId. setBeaconId loads the
 * beacon, and showBeaconDetails fills each section or hides it with GONE when its data is missing.
 * Row clicks all go through onClick, which tells the rows apart by comparing the clicked view with
 * the stored fields and then opens another fragment or a link. The pin row adds or removes the
 * beacon on the watch list under the type "Beacon". App bar scroll callbacks swap in a sticky
 * header and scale both titles.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.BeaconModel;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.adapter.EventStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for three things: plain view clicks, item clicks from the
 * events adapter, and the alpha and text-size callbacks from the app bar scroll listener.
 */
public class NearDetailsFragment extends AbstractBaseFragment
        implements View.OnClickListener, IListContent.OnClickListener,
        AppBarLayoutScrollListener.AppBarListener {

    // --------------------------------------------------------------------
    // members
    // --------------------------------------------------------------------
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private LinearLayout mStickyHeader, mNameLayoutSticky, mNameLayout;
    private ImageView mBackButton;
    private TextView mName, mNameSticky;
    private FavoriteManager mFavoriteManager;
    /**
     * Set only by setBeaconId. It stays at its previous value when the app or database manager is
     * unavailable, and becomes null when no beacon matches the id.
     */
    private BeaconModel mBeacon;
    private LinearLayout mSpecialShowLayout, mTrendsLayout, mAudioGuideLayout, mExhibitorLayout;
    private LinearLayout mEventsLayout;
    private LinearLayout mVideoLayout;
    private LinearLayout mDownloadLayout;
    private LinearLayout mInternetLayout;
    private LinearLayout mDescriptionLayout;
    private TextView mAudioGuideName;
    private TextView mDescription;
    private ImageView mExhibitorIcon;
    private ImageView mExhibitorFavoriteIcon;
    private TextView mExhibitorName;
    private TextView mExhibitorLocation;
    private TextView mSpecialShowName;
    private TextView mSpecialShowLocation;
    private TextView mTrendsName;
    private LinearLayout mPinnedLayout;
    private TextView mInternetName;

    private TextView mPinnedText;
    private ImageView mPinnedImage;
    private RecyclerView mEventsRecyclerView;
    private RecyclerView mVideoRecyclerView;
    private RecyclerView mDownloadRecyclerView;
    /**
     * Both adapters stay null until showBeaconDetails finds at least one item for their list, so
     * onResume must null-check the download adapter before refreshing it.
     */
    private ListContentRecyclerViewAdapter mVideoAdapter;
    private ListContentRecyclerViewAdapter mDownloadAdapter;


    // --------------------------------------------------------------------
    // fragment creation
    // --------------------------------------------------------------------
    public NearDetailsFragment() {
    }

    public static NearDetailsFragment newInstance() {
        return new NearDetailsFragment();
    }


    // --------------------------------------------------------------------
    // fragment lifecycle
    // --------------------------------------------------------------------
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // retrieve some data
        String beaconId = null;
        // Without arguments beaconId stays null and is still passed to setBeaconId, which then
        // looks up a null id.
        if (getArguments() != null) {
            beaconId = getArguments().getString("id");
        }

        // define a divider
        DividerDecoration divider = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        // setup layout
        View rootView = inflater.inflate(R.layout.fragment_near_details, container, false);

        // toolbar
        mAppBarLayout = (AppBarLayout)rootView.findViewById(R.id.app_bar);
        // The app bar, the sticky header and the name layout all get a white background
        // explicitly, so the collapsing header does not show through when the sticky header
        // appears.
        mAppBarLayout.setBackgroundColor(Color.WHITE);

        mCollapsingToolbarLayout =
                (CollapsingToolbarLayout)rootView.findViewById(R.id.collapsing_toolbar_layout);

        mStickyHeader = (LinearLayout)rootView.findViewById(R.id.stickyHeader);
        mStickyHeader.setBackgroundColor(Color.WHITE);
        mNameLayoutSticky = (LinearLayout) rootView.findViewById(R.id.nameLayoutSticky);

        // Both name layouts contain a view with the same id toolbar_title. The lookup is therefore
        // scoped to each layout, because a search from rootView would return only the first match.
        mNameSticky = (TextView)mNameLayoutSticky.findViewById(R.id.toolbar_title);
        mNameLayout = (LinearLayout) rootView.findViewById(R.id.nameLayout);
        mNameLayout.setBackgroundColor(Color.WHITE);
        mName = (TextView)mNameLayout.findViewById(R.id.toolbar_title);

        // The listener reports scroll progress back through onAlphaChanged and onTextSizeChanged,
        // both defined at the end of this class.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));

        // back button
        mBackButton = (ImageView)rootView.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        // pinned
        mPinnedLayout = (LinearLayout)rootView.findViewById(R.id.pinnedLayout);
        mPinnedImage = (ImageView)rootView.findViewById(R.id.imagePinned);
        mPinnedText = (TextView)rootView.findViewById(R.id.pinned);

        // trends
        mTrendsLayout = (LinearLayout)rootView.findViewById(R.id.trendsLayout);
        mTrendsName = (TextView)rootView.findViewById(R.id.trends);

        // audio guide
        mAudioGuideLayout = (LinearLayout)rootView.findViewById(R.id.audioGuideLayout);
        mAudioGuideName = (TextView)rootView.findViewById(R.id.audioGuide);

        // description
        mDescriptionLayout = (LinearLayout)rootView.findViewById(R.id.descriptionLayout);
        mDescription = (TextView) rootView.findViewById(R.id.description);

        // exhibitor
        mExhibitorLayout = (LinearLayout)rootView.findViewById(R.id.exhibitorLayout);
        // The exhibitor row reuses generic item ids (icon, title, subtitle, favoriteStar). Its
        // star is tinted with the highlight colour but kept hidden on this screen.
        mExhibitorIcon = (ImageView)rootView.findViewById(R.id.icon);
        mExhibitorName = (TextView)rootView.findViewById(R.id.title);
        mExhibitorLocation = (TextView)rootView.findViewById(R.id.subtitle);
        mExhibitorFavoriteIcon = (ImageView)rootView.findViewById(R.id.favoriteStar);

        mExhibitorFavoriteIcon.setColorFilter(getHighlightColor());
        mExhibitorFavoriteIcon.setVisibility(View.GONE);

        // special show
        mSpecialShowLayout = (LinearLayout)rootView.findViewById(R.id.specialShowLayout);
        mSpecialShowName = (TextView)rootView.findViewById(R.id.specialShowName);
        mSpecialShowLocation = (TextView)rootView.findViewById(R.id.specialShowLocation);

        // internet
        mInternetLayout = (LinearLayout)rootView.findViewById(R.id.internetLayout);
        mInternetName = (TextView)rootView.findViewById(R.id.website);

        // events
        mEventsLayout = (LinearLayout)rootView.findViewById(R.id.eventsLayout);
        mEventsRecyclerView = (RecyclerView)rootView.findViewById(R.id.eventList);
        mEventsRecyclerView.setHasFixedSize(true);
        // With nested scrolling off, the three lists do not scroll on their own and move with the
        // enclosing scrolling layout. The same divider instance is shared by all three lists.
        mEventsRecyclerView.setNestedScrollingEnabled(false);
        mEventsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mEventsRecyclerView.addItemDecoration(divider);

        // video
        mVideoLayout = (LinearLayout)rootView.findViewById(R.id.videoLayout);
        mVideoRecyclerView = (RecyclerView)rootView.findViewById(R.id.videoList);
        mVideoRecyclerView.setHasFixedSize(true);
        mVideoRecyclerView.setNestedScrollingEnabled(false);
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mVideoRecyclerView.addItemDecoration(divider);
        // The adapter is reset on each view creation so that onResume never refreshes an adapter
        // left over from an earlier view; showBeaconDetails assigns a new one only when there are
        // items.
        mVideoAdapter = null;

        // downloads
        mDownloadLayout = (LinearLayout)rootView.findViewById(R.id.downloadLayout);
        mDownloadRecyclerView = (RecyclerView)rootView.findViewById(R.id.downloadList);
        mDownloadRecyclerView.setHasFixedSize(true);
        mDownloadRecyclerView.setNestedScrollingEnabled(false);
        mDownloadRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mDownloadRecyclerView.addItemDecoration(divider);
        mDownloadAdapter = null;

        // show data
        setBeaconId(beaconId);

        // done
        return rootView;
    }

    public void setBeaconId(String beaconId) {

        // get beacon
        MesseFrankfurtApp app = getFairApp();
        // The lookup depends on both the app and its database manager. If either is missing,
        // mBeacon is left untouched and the previously shown beacon, if any, is displayed again.
        if (app != null) {
            DatabaseManager databaseManager = app.getDatabaseManager();
            if (databaseManager != null) {
                mBeacon = databaseManager.getBeacon(beaconId);
            }
        }

        // show beacon
        if (mBeacon != null) {
            showBeaconDetails(mBeacon);
        }
    }

    private void showBeaconDetails(BeaconModel beacon) {

        // get App and DatabaseManager
        MesseFrankfurtApp app = getFairApp();
        // Every section below needs the database manager, so nothing is filled in when it or the
        // beacon is null, and the layout keeps its default content.
        DatabaseManager databaseManager = (app != null) ? app.getDatabaseManager() : null;

        // show beacon data
        if (beacon != null && databaseManager != null) {

            // get some data
            int highlightColor = getHighlightColor();

            // title
            String title = beacon.getTitle();
            // A null title leaves whatever text the layout defines. Otherwise both the expanded
            // and the sticky title get the same text.
            if (title != null) {

                mName.setText(title);
                mNameSticky.setText(title);
            }

            // favorite manager
            mFavoriteManager = app.getFavoriteManager();
            if (mFavoriteManager != null) {

                // configure watch list stuff
                mPinnedText.setTextColor(highlightColor);

                // get id
                final String id = beacon.getId();
                // Watch list entries are keyed by the beacon id together with the type string
                // "Beacon". The same pair is used for the lookup, the removal and the new
                // WatchListItem.
                setPinned(mFavoriteManager.isPinned(id, "Beacon"));

                // pinned click
                mPinnedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // store or remove item from watch list
                        if (mFavoriteManager.isPinned(id, "Beacon")) {
                            if (mFavoriteManager.removeItem(id, "Beacon", true)) {
                                setPinned(false);
                            }
                        } else {
                            WatchListItem item =
                                    new WatchListItem(beacon.getId(), beacon.getTitle(), beacon.getDescription(),
                                            "Beacon");

                            if (mFavoriteManager.storeItem(item)) {
                                setPinned(true);
                            }
                        }
                    }
                });
            }

            // dashboard items
            FairConfiguration fairConfiguration = app.getFairConfiguration();
            String trendTitle = null;
            // The trends row needs all three of these: a non-empty trend id on the beacon, the
            // "trends" dashboard item enabled in the fair configuration, and a non-empty
            // configured title. If any is missing the row is hidden.
            boolean trendEnabled = !TextUtils.isEmpty(mBeacon.getTrendId()) &&
                    fairConfiguration.isDashboardItemEnabled("trends");
            if (trendEnabled) {
                trendTitle = fairConfiguration.getTitle("trends");
            }

            // check if title present
            if (!TextUtils.isEmpty(trendTitle)) {

                // set title and color
                mTrendsName.setText(trendTitle);
                // The text and the left compound icon are both tinted with the fair's highlight
                // colour so the row matches the dashboard styling.
                TintUtils.tintText(mTrendsName, highlightColor);

                // tint and set icon
                Drawable icon = TintUtils.tintDrawable(getContext(), R.drawable.ic_dashboard_trends, highlightColor);
                mTrendsName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                mTrendsLayout.setVisibility(View.VISIBLE);
                mTrendsLayout.setOnClickListener(this);
            } else {
                mTrendsLayout.setVisibility(View.GONE);
            }

            // audio guide
            String audioGuideTitle = null;
            // The audio guide flag is a string here and counts as on whenever it is non-empty. The
            // row is also gated by the "audio_guide" dashboard item and its configured title, in
            // the same way as trends.
            boolean audioGuideEnabled = !TextUtils.isEmpty(mBeacon.getAudioGuideEnabled()) &&
                    fairConfiguration.isDashboardItemEnabled("audio_guide");
            if (audioGuideEnabled) {
                audioGuideTitle = fairConfiguration.getTitle("audio_guide");
            }

            if (!TextUtils.isEmpty(audioGuideTitle)) {
                mAudioGuideName.setText(audioGuideTitle);
                TintUtils.tintText(mAudioGuideName, highlightColor);

                // tint and set icon
                Drawable icon = TintUtils.tintDrawable(getContext(), R.drawable.ic_dashboard_audioguide, highlightColor);
                mAudioGuideName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                // set visible
                mAudioGuideLayout.setVisibility(View.VISIBLE);
                mAudioGuideLayout.setOnClickListener(this);
            } else {
                mAudioGuideLayout.setVisibility(View.GONE);
            }

            // description
            String description = beacon.getDescription();
            // An empty or null description hides the whole description block, not just the text
            // view.
            if (description != null && !description.isEmpty()) {
                mDescription.setText(description);
            } else {
                mDescriptionLayout.setVisibility(View.GONE);
            }

            // location
            String location = "";
            // Builds the shared location line. For example, if the hall maps to name H and the
            // number is A10, the result is "H, " followed by the booth string resource, a space
            // and A10. With only a number it is the booth string plus A10. With neither it stays
            // "", which later hides both location text views.
            String hall = beacon.getHall();
            String boothId = beacon.getNumber();

            if (!TextUtils.isEmpty(hall)) {
                location += HallMapper.getHallName(getContext(), hall);
            }

            if (!TextUtils.isEmpty(boothId)) {
                if (location.length() > 0) {
                    location += ", ";
                }
                location += app.getResources().getString(R.string.booth) + " " +boothId;
            }

            // get related exhibitor
            Exhibitor exhibitor = databaseManager.getExhibitor(beacon.getExhibitorId());
            // The exhibitor is looked up from the beacon's exhibitor id. When none is found the
            // whole exhibitor row is hidden, and the location line is then shown only under the
            // special show.
            if (exhibitor != null) {

                // get url
                String iconUrl = exhibitor.getDisplayIconUrl();
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    // The logo is loaded only for a non-empty URL. Otherwise the icon view keeps
                    // whatever the layout supplies.
                    app.loadLogoInto(iconUrl, mExhibitorIcon);
                }

                // title
                String exhibitorTitle = exhibitor.getDisplayTitle();
                if (exhibitorTitle != null && !exhibitorTitle.isEmpty()) {
                    mExhibitorName.setText(exhibitorTitle);
                } else {
                    mExhibitorName.setVisibility(View.GONE);
                }

                // location
                if (location.length() > 0) {
                    mExhibitorLocation.setText(location);
                } else {
                    mExhibitorLocation.setVisibility(View.GONE);
                }

                // set click
                mExhibitorLayout.setOnClickListener(this);

            } else {
                mExhibitorLayout.setVisibility(View.GONE);
            }

            // click listener and accent color
            IListContent.OnClickListener onClickListener = getListContentOnClickListener();
            int accentColor = getHighlightColor();

            // get booth for special show
            Booth booth = databaseManager.getBooth(mBeacon.getSpecialShowID());
            // The special show row appears only when a booth matches the beacon's special show id.
            // It displays the booth's description next to the beacon's own location, and its click
            // opens the hall plan for the beacon's hall, not the booth's.
            mSpecialShowLayout.setVisibility((booth != null) ? View.VISIBLE : View.GONE);

            if (booth != null) {
                mSpecialShowName.setText(booth.getDescription());

                if (location.length() > 0) {
                    mSpecialShowLocation.setText(location);
                } else {
                    mSpecialShowLocation.setVisibility(View.GONE);
                }

                mSpecialShowLayout.setOnClickListener(this);
            }

            // link
            String linkUrl = mBeacon.getLinkUrl();
            // The link row is hidden for an empty URL. When no link title is set, the URL itself
            // is used as the visible label.
            mInternetLayout.setVisibility((TextUtils.isEmpty(linkUrl)) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(linkUrl)) {

                String linkTitle = mBeacon.getLinkTitle();
                mInternetName.setText((!TextUtils.isEmpty(linkTitle)) ? linkTitle : linkUrl);
                mInternetLayout.setOnClickListener(this);
            }

            // get events
            List<Event> list = databaseManager.selectEventsGroup(mBeacon.getEventId());
            // Events come from the beacon's event group and are sorted in place by EventFilter
            // before display. The adapter gets this fragment as its click listener, so taps arrive
            // in onListContentClick(IListContent).
            if (list != null && list.size() > 0) {
                new EventFilter().sort(list, true);

                // set adapter
                EventStickyViewAdapter adapter = new EventStickyViewAdapter(app, list, this,
                        R.layout.list_item_exhibitor, getHighlightColor());

                adapter.setShowProgram(true);
                // Both flags are turned on so that each event row also shows its program and its
                // day.
                adapter.setShowDay(true);

                mEventsRecyclerView.setAdapter(adapter);
            } else {
                mEventsLayout.setVisibility(View.GONE);
            }

            // get videos
            ArrayList<IListContent> videoList = new ArrayList<>(beacon.getVideos());
            // Videos and downloads are copied into new lists. Their adapters use the listener from
            // getListContentOnClickListener rather than this fragment, and carry the beacon's
            // exhibitor id with the parent type "Exhibitor".
            if (mVideoRecyclerView != null && videoList.size() > 0) {

                // set adapter
                mVideoAdapter = new ListContentRecyclerViewAdapter(app, videoList, onClickListener,
                        R.layout.list_item_video, beacon.getExhibitorId(), "Exhibitor",
                        accentColor);
                mVideoRecyclerView.setAdapter(mVideoAdapter);
            } else {
                mVideoLayout.setVisibility(View.GONE);
            }

            // get downloads
            ArrayList<IListContent> downloadList = new ArrayList<>(beacon.getDownloads());
            // Same handling as videos, with the download row layout. The adapter is kept in a
            // field so onResume can redraw its rows.
            if (mDownloadRecyclerView != null && downloadList.size() > 0) {

                // set adapter
                mDownloadAdapter = new ListContentRecyclerViewAdapter(
                        app, downloadList, onClickListener, R.layout.list_item_download,
                        beacon.getExhibitorId(), "Exhibitor",
                        accentColor);
                mDownloadRecyclerView.setAdapter(mDownloadAdapter);
            } else {
                mDownloadLayout.setVisibility(View.GONE);
            }
        }
    }

    // --------------------------------------------------------------------
    // fragment lifecycle
    // --------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // refresh downloads
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {

            // Only the download rows are rebound on each resume; the event and video lists are not
            // refreshed here. The check on the app gates this step even though the adapter does
            // not use it.
            if (mDownloadAdapter != null) mDownloadAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks are matched by identity against the stored view fields. A view that matches none
        // of the branches is ignored.
        if (view == mBackButton) {
            if (getActivity() != null) getActivity().onBackPressed();
        } else if (view == mExhibitorLayout) { // exhibitor

            // The exhibitor screen receives the exhibitor id, the beacon entity label under
            // "TopCompany", and the beacon's own id under "Beacon". A missing or empty exhibitor
            // id does nothing.
            String exhibitorId = (mBeacon != null) ? mBeacon.getExhibitorId() : null;
            if (exhibitorId != null && !exhibitorId.isEmpty()) {

                Bundle bundle = new Bundle();
                bundle.putString("id", exhibitorId);
                bundle.putString("TopCompany", getString(R.string.entity_beacon));
                bundle.putString("Beacon", mBeacon.getId());

                showFragment(ExhibitorDetailsFragment.class, bundle);
            }
        } else if (view == mSpecialShowLayout) { // special show

            // The hall plan is opened with the beacon's hall as "id" and the beacon's number as
            // "boothId". Nothing happens when the beacon has no hall.
            String hall = (mBeacon != null) ? mBeacon.getHall() : null;
            if (!TextUtils.isEmpty(hall)) {

                Bundle bundle = new Bundle();
                bundle.putString("id", hall);
                bundle.putString("boothId", mBeacon.getNumber());

                showFragment(HallPlanFragment.class, bundle);
            }
        } else if (view == mInternetLayout) {

            // The beacon is not null-checked here. The internet row only gets this listener inside
            // showBeaconDetails, which runs only with a non-null beacon.
            String linkUrl = mBeacon.getLinkUrl();
            if (!TextUtils.isEmpty(linkUrl)) {
                openLink(linkUrl, mBeacon.getLinkTitle());
            }

        } else if (view == mTrendsLayout) {

            Bundle bundle = new Bundle();
            // The trends and audio guide branches pass the same fragmentType value of 2 to their
            // target fragments.
            bundle.putInt("fragmentType", 2);

            showFragment(TrendsFragment.class, bundle);

        } else if (view == mAudioGuideLayout) {

            Bundle bundle = new Bundle();
            bundle.putInt("fragmentType", 2);
            showFragment(AudioGuideFragment.class, bundle);
        }
    }

    @Override // IListContent.OnClickListener
    public void onListContentClick(IListContent content) {

        // events are handled by the hosting activity
        if ("Event".equals(content.getContentType())) {
            // Only content of type "Event" is handled, and only when the hosting activity itself
            // implements the list click interface. Every other content type, or another kind of
            // host, is silently ignored.
            if (getActivity() instanceof IListContent.OnClickListener) {
                ((IListContent.OnClickListener) getActivity()).onListContentClick(content);
            }
        }
    }

    @Override // IListContent.OnClickListener
    public void onListContentClick(String contentType,  String parentTitle, IListContent content) {
        // not used - we use onListContentClick(IListContent content) above
    }

    /**
     * Public and null-guarded because it is called both while the details are being filled and
     * from the pin click listener. Pinned means selected state plus the highlight tint; unpinned
     * clears both.
     */
    public void setPinned(boolean isPinned) {

        if (mPinnedImage != null) {

            mPinnedImage.setSelected(isPinned);
            if (isPinned) {
                mPinnedImage.setColorFilter(getHighlightColor());
            } else {
                mPinnedImage.setColorFilter(null);
            }
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }

    @Override
    public void onAlphaChanged(float alpha) {

        // The header is shown only when the reported alpha is exactly 1. Any other value, for
        // example 0.99, hides it again, so it appears only at that single end of the scroll range.
        if (mNameLayoutSticky != null && mCollapsingToolbarLayout != null) {
            if (alpha == 1) {
                mStickyHeader.setVisibility(View.VISIBLE);
            } else {
                mStickyHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTextSizeChanged(float textSize) {

        if (mName != null && mNameSticky != null) {
            // Scale is 1 minus the reported value. For example, 0.25 scales both the expanded and
            // the sticky titles to 0.75 on both axes, while 0 restores full size.
            mName.setScaleX(1 - textSize);
            mName.setScaleY(1 - textSize);
            mNameSticky.setScaleX(1 - textSize);
            mNameSticky.setScaleY(1 - textSize);
        }
    }
}

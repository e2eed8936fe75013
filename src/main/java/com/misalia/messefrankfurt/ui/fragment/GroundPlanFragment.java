/*
 * Shows the fairground map with tappable halls, an optional GPS position overlay, and a slide-down
 * list that shows either the active halls or the favorite exhibitors grouped by hall. onResume
 * loads the hall data and background bitmap into the map view, builds the hall adapter and
 * restarts location tracking if it was on. onPause removes the title and watch-list listeners, the
 * options menu and the location updates. Map taps, list rows, title taps and the options menu all
 * lead into onListContentClick, setHalls or showFavorites. Those swap adapters and item
 * decorations on one shared RecyclerView and reveal it through showListAnimated, whose visibility
 * check decides what the next tap does.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.ImageLoader;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.GroundPlan;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FavoriteStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.LocationUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.MapAreaView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives map hall taps, list row clicks, GPS and toolbar button clicks, toolbar title taps,
 * watch-list changes, location updates and tutorial dismissal, each handled by one of the
 * callbacks below.
 */
public class GroundPlanFragment extends AbstractAdFragment implements MapAreaView.OnHallsSelectedListener,
        IListContent.OnClickListener,
        View.OnClickListener,
        MainActivity.OnTitleClickListener,
        FavoriteManager.OnWatchListChangeListener,
        LocationUtils.LocationChangeListener,
        TutorialBottomSheetFragment.OnTutorialDismissListener {


    /**
     * Content type given to every per-location favorite row built in getFavorites.
     */
    public final static String CONTENT_TYPE_FAVORITE = "FAVORITE";

    /**
     * Request codes for checkPermission; onPermissionGranted turns location display on only when
     * the grant comes back with REQUEST_SHOW_LOCATION.
     */
    private final static int REQUEST_SHOW_LOCATION = 1;
    private final static int REQUEST_HIDE_LOCATION = 2;

    private MapAreaView mMapAreaView;
    private FloatingActionButton mGpsButton;
    private TextView mGpsInfo;
    /**
     * mHallRecyclerView is the drop-down list shared by halls and favorites, while mHallList sits
     * in the bottom sheet and lists the halls under a multi-hall tap.
     */
    private RecyclerView mHallRecyclerView;
    private RecyclerView mHallList;
    /**
     * Its visibility (VISIBLE or INVISIBLE) is the list state read by onResume, the title click,
     * onBackPressed and showListAnimated.
     */
    private View mHallListLayout;
    /**
     * Rows backing mFavoriteAdapter; onWatchListChanged removes rows from this same list.
     */
    private List<IListContent> mFavorites;
    private ListContentStickyViewAdapter<Hall> mHallAdapter;
    private FavoriteStickyViewAdapter mFavoriteAdapter;
    private NestedScrollView mBottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;
    private GroundPlan mGroundPlan;

    /**
     * Sticky header decoration of the hall list
     */
    private StickyHeaderDecoration mHallDecor;

    /**
     * Used to add sections for the favorites
     */
    private StickyHeaderDecoration mFavoritesDecor;

    /**
     * Divider between the favorite items
     */
    private DividerDecoration mDevider;


    /**
     * Active halls, sorted and titled in setActiveHalls, shown when the toolbar title is tapped.
     */
    private List<Hall> mActiveHalls;

    /**
     * Non-null exactly while location updates run, so toggleShowLocation uses it as the on/off
     * test.
     */
    private LocationUtils mLocationUtils;
    /**
     * The user's choice to show the position; onPause stops updates without clearing it, so
     * onResume can restart them.
     */
    private boolean showLocationEnabled;
    /**
     * Highlight color read once in onCreateView and passed to the map, every adapter and the GPS
     * button tint.
     */
    private int mTintColor;

    /**
     * Construct a new GroundPlanFragment.
     *
     * @return the new fragment.
     */
    public static GroundPlanFragment newInstance() {
        return new GroundPlanFragment();
    }

    @Override
    protected int getMasterTagId() {
        return getResources().getInteger(R.integer.ad_ground_plan);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_ground_plan, container, false);
        mTintColor = getHighlightColor();
        mMapAreaView = (MapAreaView) (mRootView.findViewById(R.id.groundPlan));
        mGpsButton = (FloatingActionButton) mRootView.findViewById(R.id.gpsButton);
        mGpsInfo = (TextView) (mRootView.findViewById(R.id.gpsInfo));
        mHallListLayout = mRootView.findViewById(R.id.hallListLayout);
        mHallRecyclerView = (RecyclerView) (mRootView.findViewById(R.id.hallList));
        mHallRecyclerView.setHasFixedSize(true);
        mHallRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mBottomSheet = (NestedScrollView) mRootView.findViewById(R.id.bottomSheet);
        mHallList = (RecyclerView) mRootView.findViewById(R.id.clickedHallList);
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        // Starts hidden so the sheet only appears after createBottomSheetDialog expands it for a
        // multi-hall tap.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Hiding the sheet also clears the map selection, so the halls it listed are no
                // longer highlighted once it is dismissed.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && mMapAreaView != null) {
                    //Reset the selection on the map (if there is anything selected)
                    mMapAreaView.setSelectedAreas(null);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // Ad banner
        FrameLayout adContainer = (FrameLayout) mRootView.findViewById(R.id.adContainer);
        initAdView(adContainer);

        return mRootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // show the options menu if the hall list is hidden and there are favorites
        if (mHallListLayout == null || (mHallListLayout.getVisibility() == View.INVISIBLE && checkFavorites())) {
            setHasOptionsMenu(true);
        }

        // Must run before the GPS check and createHallAdapter, because it sets mGroundPlan and
        // fills mActiveHalls through setActiveHalls.
        loadGroundPlan();

        // The GPS button only gets its click listener when the device has a location provider and
        // the plan allows locating; otherwise it is hidden.
        if (LocationUtils.isLocationProviderAvailable(getActivity()) && mGroundPlan != null && mGroundPlan.isLocationEnabled()) {
            mGpsButton.setOnClickListener(this);
        } else {
            mGpsButton.hide();
        }

        // Only builds the adapter the first time; later resumes keep the existing one.
        createHallAdapter(mActiveHalls);
        // Resumes tracking that was on before onPause stopped it.
        if (showLocationEnabled) {
            startShowLocation();
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleClickListener(this);
        }

        updateLocateIcon();

    }


    /**
     * Returns true only when the exhibitor watch list holds at least one key; a missing app,
     * manager or list gives false.
     */
    private boolean checkFavorites() {
        boolean isFavorites = false;
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            FavoriteManager favoriteManager = app.getFavoriteManager();
            if (favoriteManager != null) {
                List<String> watchList = favoriteManager.getWatchListKeys("Exhibitor");
                if (watchList != null && watchList.size() > 0) {
                    isFavorites = true;
                }
            }
        }
        return isFavorites;
    }


    /**
     * When display is on, the button is tinted and pulses; when off, the tint is cleared and any
     * running animation is cancelled.
     */
    private void updateLocateIcon() {
        if (mGpsButton != null) {
            if (showLocationEnabled) {
                mGpsButton.setColorFilter(mTintColor);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulsate);
                mGpsButton.startAnimation(animation);

            } else {
                mGpsButton.setColorFilter(null);
                if (mGpsButton.getAnimation() != null) {
                    mGpsButton.getAnimation().cancel();
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleClickListener(null);
        }
        // Drops the listener that getFavorites registered, so watch-list changes no longer reach
        // the paused fragment.
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }
        setHasOptionsMenu(false);
        // Leaves showLocationEnabled untouched so onResume knows to start tracking again.
        stopShowLocation();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        // Title comes from the configuration key "ground_plan"; without a configuration it is
        // null.
        FairConfiguration config = mainActivity.getFairConfiguration();
        if (config != null) {
            return config.getTitle("ground_plan");
        } else {
            return null;
        }
    }


    /**
     * load the ground plan from the model and fill the MapAreaView
     */
    private void loadGroundPlan() {

        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getActivity());
        FairConfiguration config = app != null ? app.getFairConfiguration() : null;
        DataModelManager dataModelManager = app != null ? app.getDataModelManager() : null;
        // Nothing is loaded unless the configuration, data model manager and map view all exist.
        if (config != null && dataModelManager != null && mMapAreaView != null) {

            HallData hallData = dataModelManager.getHallData(config);
            if (hallData != null) {
                // Kept for the GPS availability checks and for the outside-fairground test in
                // onLocationChanged.
                mGroundPlan = hallData.getGroundPlan();
                setActiveHalls(hallData.getActiveHalls());
                mMapAreaView.setHallData(hallData, mTintColor);
                mMapAreaView.setOnHallsSelectedListener(this);
                // With no halls to place the user among, the GPS button is hidden.
                if (hallData.getHalls().isEmpty()) {
                    mGpsButton.hide();
                }
            } else {
                mGpsButton.hide();
            }
            // The background bitmap loads asynchronously; the callback applies it only when one
            // arrives, so the hall overlay set above may appear first.
            String url = config.buildImageUrl(config.getStyle().getGroundPlanUrl());
            app.getImageLoader().loadBitmap(getContext(), url, new ImageLoader.ImageLoaderCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null && mMapAreaView != null) {
                        mMapAreaView.setBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Start the press animation on the map if the fair has active halls.
     */
    private void showPressHallInfo() {
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getActivity());
        FairConfiguration config = getFairConfiguration();
        // Animation runs only when the configuration reports an active hall and a settings manager
        // is present.
        if (settingsManager != null && config != null && config.hasActiveHall()) {
            if (mMapAreaView != null) {
                mMapAreaView.startPressAnimation();
            }
        }
    }

    //-----------------------
    //region Event Handling
    //-----------------------

    /**
     * Open the hall plan if the given IListContent is a SpecialListContent with a location in an active hall.
     */
    @Override
    public void onListContentClick(IListContent content) {
        // Favorite rows are SpecialListContent carrying a booth location; other content goes to
        // the activity if it implements the click listener.
        if (getActivity() instanceof MainActivity && content instanceof SpecialListContent) {
            FairConfiguration config = getFairConfiguration();
            SpecialListContent exhibitor = (SpecialListContent) content;
            Exhibitor.Location location = exhibitor.getLocation();
            if (location != null) {
                // The hall name from the location is mapped to a hall id, which is the key
                // isActiveHall checks.
                String hallId = HallMapper.getHallId(getContext(), location.getHall());
                String boothId = location.getBoothId();
                // The list closes before any plan opens; for an inactive hall the list just closes
                // and no plan opens.
                hideToolbarButton();
                showListAnimated(false);
                // Content without a location does nothing, and the list stays open.
                if (config != null && config.isActiveHall(hallId)) {
                    openHallPlan(hallId, boothId, content);
                }
            }
        } else if (getActivity() instanceof IListContent.OnClickListener) {
            hideToolbarButton();
            ((IListContent.OnClickListener) getActivity()).onListContentClick(content);
        }
    }

    private void createBottomSheetDialog(List<Hall> pressedHalls) {
        MesseFrankfurtApp app = getFairApp();
        // Null or empty selections, or a missing app, leave the sheet as it is.
        if (pressedHalls != null && !pressedHalls.isEmpty() && app != null) {
            mHallList.setHasFixedSize(true);
            mHallList.setLayoutManager(new LinearLayoutManager(getActivity()));
            // A fresh adapter is built on every tap, so the sheet always lists exactly the halls
            // under that tap.
            ListContentStickyViewAdapter adapter = new ListContentStickyViewAdapter(app, pressedHalls, this, R.layout.list_item_hall, mTintColor);
            mHallList.setAdapter(adapter);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Null or empty selections are ignored; one hall opens directly through onListContentClick;
     * for example, an area covering two halls yields size 2 and shows the bottom sheet to choose.
     */
    public void onHallsSelected(List<Hall> selectedHalls) {
        if (selectedHalls != null) {
            if (selectedHalls.size() > 1) {
                createBottomSheetDialog(selectedHalls);
            } else if (selectedHalls.size() == 1) {
                onListContentClick(selectedHalls.get(0));
            }
        }
    }


    /**
     * Handle the click event of the gps button and the cancel button.
     */
    @Override
    public void onClick(View view) {
        // GPS Button
        if (view.getId() == R.id.gpsButton) {
            toggleShowLocation();
        }
        // The toolbar button is the cancel button that showListAnimated installs while the list is
        // open.
        if (view.getId() == R.id.toolbarButton) {
            showListAnimated(false);
        }
    }

    //-----------------------
    //endregion
    //-----------------------

    //-----------------------
    //region GPS Handling
    //-----------------------

    /**
     * Start or stop the gps tracking and the indication of the gps position on the map.
     */
    private void toggleShowLocation() {
        // mLocationUtils rather than the flag decides the direction.
        if (mLocationUtils != null) {
            stopShowLocation();
            showLocationEnabled = false;
        } else {
            // The flag is set even if startShowLocation is still waiting for permission;
            // onPermissionDenied resets it.
            startShowLocation();
            showLocationEnabled = true;
            // Tracked only when switching on.
            trackAction("fairground_location", "29", "fairground_location");
        }
        updateLocateIcon();
    }


    /**
     * Start the location tracking.
     */
    private void startShowLocation() {
        // Updates start only when checkPermission returns true for fine location.
        if (checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_SHOW_LOCATION)) {
            mLocationUtils = new LocationUtils(getActivity(), this);
            mLocationUtils.startLocationUpdates();
        }
    }


    /**
     * Stop the location tracking.
     */
    private void stopShowLocation() {
        if (mLocationUtils != null) {
            mLocationUtils.stopLocationUpdates();
            mLocationUtils = null;
            // Passing null hides the info text.
            showGpsInfo(null);

        }
    }

    /**
     * Call back of the location updates. Build gps info text and give the information
     * to the map view.
     */
    @Override
    public void onLocationChanged(Location location, Float heading) {
        // isAdded guards getString, which throws when the fragment is not attached to an activity.
        if (mMapAreaView != null && isAdded()) {
            mMapAreaView.setGpsLocation(location, heading);

            String gpsInfoText = null;
            // Messages by priority: no provider enabled, then no fix, then a fix off the plan;
            // otherwise null hides the text, e.g. a fix inside the plan clears any old warning.
            if (mLocationUtils != null && !mLocationUtils.isAnyProviderEnabled()) {
                gpsInfoText = getString(R.string.no_gps_provider);
            } else if (location == null) {
                gpsInfoText = getString(R.string.no_gps_signal);
            } else if (mGroundPlan != null && !mGroundPlan.isLocationOnPlan(location)) {
                gpsInfoText = getString(R.string.gps_outside_fair_ground);
            }
            showGpsInfo(gpsInfoText);
        }
    }

    private void showGpsInfo(String gpsInfoText) {
        if (mGpsInfo != null) {
            // Text is suppressed whenever display is off, and a null or empty text collapses the
            // view to GONE.
            if (!showLocationEnabled) {
                gpsInfoText = null;
            }
            mGpsInfo.setText(gpsInfoText);
            mGpsInfo.setVisibility(TextUtils.isEmpty(gpsInfoText) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Permission was denied -> restore state.
     */
    @Override
    protected void onPermissionDenied(int requestCode) {
        // Only the flag is reset; the icon is updated the next time updateLocateIcon runs.
        showLocationEnabled = false;
    }


    /**
     * Permission was granted -> handle permission or restore
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        // A grant for any code other than REQUEST_SHOW_LOCATION turns display off.
        showLocationEnabled = requestCode == REQUEST_SHOW_LOCATION;
    }

    //-----------------------
    //endregion
    //-----------------------

    //-----------------------
    //region Favorites
    //-----------------------


    /**
     * Creates the favorite list and its adapter.
     */
    private void createFavoriteAdapter() {
        // Rebuilds both the list and the adapter on each call; getFavorites also registers this
        // fragment as watch-list listener.
        mFavorites = getFavorites();
        MesseFrankfurtApp app = getFairApp();
        if (mFavorites != null && app != null) {
            mFavoriteAdapter = new FavoriteStickyViewAdapter(app, mFavorites, this, R.layout.list_item_exhibitor, mTintColor);
            mFavoriteAdapter.setSectionsEnabled(true, true);
        }
    }


    private void createHallAdapter(List<Hall> halls) {
        MesseFrankfurtApp app = getFairApp();
        // Only the first call builds the adapter; afterwards the halls argument is ignored and the
        // first list stays bound.
        if (mHallAdapter == null && app != null) {
            mHallAdapter = new ListContentStickyViewAdapter(app, halls, this, R.layout.list_item_hall_dropdown, mTintColor);
        }
    }


    public void setHalls(List<Hall> halls) {
        // A null or empty list closes the drop-down instead of showing it.
        if (halls != null && !halls.isEmpty()) {
            if (mHallRecyclerView != null) {
                createHallAdapter(halls);
                // First use creates the hall header decoration; the favorite decorations are
                // removed so only hall headers are drawn.
                if (mHallDecor == null) {
                    mHallDecor = new StickyHeaderDecoration(mHallAdapter);
                    mHallRecyclerView.addItemDecoration(mHallDecor);
                    //Remove the favorites decoration
                    if (mFavoritesDecor != null) {
                        mHallRecyclerView.removeItemDecoration(mFavoritesDecor);
                    }
                    //Remove the devider
                    if (mDevider != null) {
                        mHallRecyclerView.removeItemDecoration(mDevider);
                    }

                } else {
                    //Re-add the hall decoration
                    if (mHallDecor != null) {
                        // Removing before re-adding keeps a single instance, since adding the same
                        // decoration twice would draw its headers twice.
                        mHallRecyclerView.removeItemDecoration(mHallDecor);
                        mHallRecyclerView.addItemDecoration(mHallDecor);
                    }
                    //Remove the favorites decoration
                    if (mFavoritesDecor != null) {
                        mHallRecyclerView.removeItemDecoration(mFavoritesDecor);
                    }
                    //Remove the devider
                    if (mDevider != null) {
                        mHallRecyclerView.removeItemDecoration(mDevider);
                    }
                }
                mHallRecyclerView.setAdapter(mHallAdapter);
                onHallsSelected(null);
                showListAnimated(true);
            }
        } else {
            showListAnimated(false);
        }
    }

    /**
     * Switches the shared list to favorites: rebuilds the adapter, puts favorite headers and the
     * divider in place of the hall headers, and opens the list if it has rows.
     */
    private void showFavorites() {
        if (mHallRecyclerView != null) {
            createFavoriteAdapter();
            if (mFavoritesDecor != null && mDevider != null) {
                if (mFavoritesDecor != null) {
                    //Add the favorites decoration again
                    mHallRecyclerView.removeItemDecoration(mFavoritesDecor);
                    // A new decoration is needed because it is built around an adapter instance,
                    // and createFavoriteAdapter has just replaced that adapter.
                    mFavoritesDecor = new StickyHeaderDecoration(mFavoriteAdapter);
                    mHallRecyclerView.addItemDecoration(mFavoritesDecor);
                }
                if (mDevider != null) {
                    //Add the divider again
                    mHallRecyclerView.removeItemDecoration(mDevider);
                    // Inserted at index 1 of the decoration list, after the decoration at index 0.
                    mHallRecyclerView.addItemDecoration(mDevider, 1);
                }
                if (mHallDecor != null) {
                    //Remove the hall decoration
                    mHallRecyclerView.removeItemDecoration(mHallDecor);
                }
            } else {
                if (mFavoritesDecor == null) {
                    mFavoritesDecor = new StickyHeaderDecoration(mFavoriteAdapter);
                    mHallRecyclerView.addItemDecoration(mFavoritesDecor);
                }
                if (mDevider == null) {
                    // The divider is built once, then removed and re-inserted on later calls.
                    mDevider = new DividerDecoration.Builder(getActivity()).setHeight(R.dimen.line_width)
                            .setColorResource(R.color.divider).build();
                    mHallRecyclerView.addItemDecoration(mDevider, 1);
                }
                if (mHallDecor != null) {
                    //Remove the hall decoration
                    mHallRecyclerView.removeItemDecoration(mHallDecor);
                }
            }
            // With no favorites the decorations still change but the list is neither bound nor
            // opened.
            if (mFavoriteAdapter != null && mFavoriteAdapter.getItemCount() > 0) {
                mHallRecyclerView.setAdapter(mFavoriteAdapter);
                showListAnimated(true);
            }
            // The page is tracked whenever the list view exists, even if nothing was shown.
            trackPage(this, "37", "fairground");
        } else {
            showListAnimated(false);
        }
    }

    /**
     * Get the list of favorite exhibitors, one entry per exhibitor location,
     * sorted by the hall sections.
     *
     * @return sorted {@link IListContent} list
     */
    private List<IListContent> getFavorites() {
        // Returns null without an app and an empty list when a manager is missing or nothing is
        // watched; an exhibitor with booths in two halls gives two rows with two hall sections,
        // and one with no locations gives none.
        List<IListContent> favorites = null;
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            favorites = new ArrayList<>();
            FavoriteManager favoriteManager = app.getFavoriteManager();
            DataModelManager dataModelManager = app.getDataModelManager();
            DatabaseManager databaseManager = MesseFrankfurtApp.getDatabaseManager(getActivity());
            if (favoriteManager != null && dataModelManager != null && databaseManager != null) {
                favoriteManager.addOnWatchListChangeListener(this);
                List<String> watchList = favoriteManager.getWatchListKeys("Exhibitor");
                // get the watch list exhibitors
                List<IListContent> exhList = dataModelManager.getExhibitorList(watchList, false);
                if (exhList.size() > 0) {
                    for (IListContent contentItem : exhList) {
                        if (contentItem instanceof Exhibitor) {
                            // get full exhibitor
                            Exhibitor exhibitor = dataModelManager.getExhibitorById(contentItem.getId(), true);
                            if (exhibitor != null) {
                                List<Exhibitor.Location> locations = exhibitor.getLocations();
                                if (locations.size() > 0) {
                                    for (Exhibitor.Location location : locations) {
                                        SpecialListContent contentItemLocation = new SpecialListContent(contentItem, CONTENT_TYPE_FAVORITE);
                                        contentItemLocation.setLocation(location);
                                        contentItemLocation.setSection(HallMapper.getHallId(getContext(), location.getHall()));
                                        favorites.add(contentItemLocation);
                                    }
                                }
                            }
                        }
                    }
                    FairConfiguration config = getFairConfiguration();
                    // Rows are ordered by the configured hall sort order, or with a null order
                    // when there is no configuration.
                    ExhibitorFilter.sortBySection(favorites, config != null ? config.getHallSortOrderArray() : null);
                }

            }
        }
        return favorites;
    }

    private void showListAnimated(final boolean show) {

        // Reads mHallListLayout without a null check, so this only works after onCreateView.
        boolean isVisible = mHallListLayout.getVisibility() == View.VISIBLE;

        //Don't do anything if the fragment is already visible and should be shown again or the other way around
        if ((show && isVisible) || (!show && !isVisible)) {
            return;
        }

        // For showing, the layout becomes visible at animation start so the slide-in is seen; for
        // hiding, it turns invisible only at the end so the slide-out plays.
        final Animation animation = show ? AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top)
                : AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_to_top);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    setHasOptionsMenu(false);
                    mGpsButton.hide();
                    mHallListLayout.setVisibility(View.VISIBLE);
                    // The cancel button's clicks return to onClick(View), which closes the list.
                    showToolbarButton(R.string.cancel, GroundPlanFragment.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    setHasOptionsMenu(true);
                    // The GPS button returns only under the same conditions onResume uses to
                    // enable it.
                    if (LocationUtils.isLocationProviderAvailable(getActivity()) && mGroundPlan != null && mGroundPlan.isLocationEnabled()) {
                        mGpsButton.show();
                    }
                    mHallListLayout.setVisibility(View.INVISIBLE);
                    hideToolbarButton();
                }
            }
        });
        mHallListLayout.startAnimation(animation);
    }

    /**
     * Sorts the given list in place, replaces each hall's title with its mapped name and keeps the
     * reference.
     */
    public void setActiveHalls(List<Hall> halls) {
        mActiveHalls = halls;

        if (mActiveHalls != null) {
            FairConfiguration config = getFairConfiguration();
            if (config != null) {
                ExhibitorFilter.sortBySection(mActiveHalls, config.getHallSortOrderArray());
            }
            for (Hall hall : mActiveHalls) {
                hall.setTitle(HallMapper.getHallName(getContext(), hall.getId()));
            }
        }
    }

    @Override
    public void onClick() {
        // Title taps toggle the list: hidden shows the active halls, otherwise the open list is
        // closed.
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.INVISIBLE) {
            setHalls(mActiveHalls);
        } else {
            showListAnimated(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.ground_plan_menu, menu);
        // Building the menu also loads the favorites and registers the watch-list listener.
        createFavoriteAdapter();

        TintUtils.tintAllIcons(menu, getPrimaryForeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.options_ground_plan:
                // Only the favorites item is handled; the superclass result is always returned.
                showFavorites();
        }

        return super.onOptionsItemSelected(item);
    }

    //-----------------------
    //endregion
    //-----------------------


    /**
     * Remove an exhibitor from the favorite list if it was removed from the watch list.
     *
     * @param contentKey The {@link FavoriteManager} key identifying the exhibitor.
     * @param hasListChanged the list is only updated if this is false.
     */
    @Override
    public void onWatchListChanged(String contentKey, boolean hasListChanged) {
        // Runs only when hasListChanged is false; every row whose id equals the key is removed, so
        // an exhibitor with two booth rows loses both.
        if (mFavorites != null && mFavoriteAdapter != null && !hasListChanged && isAdded()) {
            Iterator<IListContent> iterList = mFavorites.iterator();
            while (iterList.hasNext()) {
                IListContent contentItem = iterList.next();
                if (contentKey.equals(contentItem.getId())) {
                    // The adapter is told about the row while it is still in mFavorites.
                    mFavoriteAdapter.notifyItemRemoved(contentItem);
                    iterList.remove();
                }
            }
            // Once the last favorite is gone the list closes.
            if (mFavoriteAdapter.getItemCount() == 0) {
                showListAnimated(false);
            }
        }
    }

    @Override
    public int getFragmentType() {
        FragmentManager fragmentManager = getFragmentManager();
        // With more than one back-stack entry the fragment reports itself as a map; otherwise the
        // superclass decides.
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 1) {
            return TYPE_MAP;
        }
        return super.getFragmentType();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the open list and consumes the press; otherwise the press is left to
        // the caller.
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.VISIBLE) {
            showListAnimated(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDismiss() {
        // After the tutorial sheet is dismissed, the map plays its press hint.
        showPressHallInfo();
    }

    @Override
    public void onListContentClick(String tag, String param, IListContent content) {
        // not used
    }

}

/*
 * Hosts every screen of the app as fragments inside one container and keeps the shared toolbar,
 * navigation drawer, status bar color and back handling in step with whichever fragment is
 * visible. Navigation arrives from drawer items, dashboard tiles, list clicks and launch intents,
 * and each path ends in showFragment, which replaces the container and usually pushes a back-stack
 * entry. The back-stack listener and the fragment-changed handlers then read the visible
 * fragment's type and title to restyle the toolbar, track the page and show one-time tutorials.
 * Around this it handles runtime permissions, links, downloads, file viewing, photo capture,
 * watch-list syncing and launching the messenger activity.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorContact;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;
import com.misalia.messefrankfurt.ui.fragment.AdvertisementTestFragment;
import com.misalia.messefrankfurt.ui.fragment.AudioGuideFragment;
import com.misalia.messefrankfurt.ui.fragment.ContactPersonDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.EventContactDetailFragment;
import com.misalia.messefrankfurt.ui.fragment.EventDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.EventListFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorListFragment;
import com.misalia.messefrankfurt.ui.fragment.GroundPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.ImprintFragment;
import com.misalia.messefrankfurt.ui.fragment.JobOffersFragment;
import com.misalia.messefrankfurt.ui.fragment.LayarFragment;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.MyDownloadsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.ProductDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ScannerFragment;
import com.misalia.messefrankfurt.ui.fragment.ServicesFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsFragment;
import com.misalia.messefrankfurt.ui.fragment.SpecialsFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialBottomSheetFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;
import com.misalia.messefrankfurt.ui.fragment.VideoFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.WebViewExternFragment;
import com.misalia.messefrankfurt.ui.fragment.WebViewFragment;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.CustomBottomSheetDialogFragment;
import com.misalia.messefrankfurt.widget.StatusBarNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AbstractBaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        IListContent.OnClickListener,
        DashboardFragment.OnDashboardItemClickListener,
        FragmentManager.OnBackStackChangedListener,
        FavoriteManager.OnWatchListChangeListener {
    private static final String TAG = MainActivity.class.getName();

    /**
     * Intent extra that names the fragment class (by simple name) to open on launch or on a new
     * intent; read by startedActivity together with INTENT_ID.
     */
    public static final String INTENT_FRAGMENT = "fragment";
    public static final String INTENT_ID = "id";

    private static final String KEY_FRAGMENT_NAME = "KEY_FRAGMENT_NAME";
    private static final String KEY_FRAGMENT_TYPE = "KEY_FRAGMENT_TYPE";
    private static final String KEY_TITLE = "KEY_TITLE";

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * each must stay distinct among the permission requests so results route to the right branch.
     */
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    public static final int PERMISSION_REQUEST_CAMERA = 2;
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 3;
    public static final int PERMISSION_REQUEST_CAMERA_FOR_COMMON = 4;
    public static final int PERMISSION_REQUEST_READ_CALENDAR = 5;

    /**
     * Request code for the messenger activity started for result; onActivityResult goes back one
     * step when it returns RESULT_OK.
     */
    private static final int REQUEST_CONNECT_STARTUP = 5432;
    /**
     * Request code for the camera capture intent; its result is handed to the FavoriteManager in
     * onActivityResult.
     */
    public static final int REQUEST_IMAGE = 10;

    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    /**
     * Time in milliseconds of the last back press on a root screen that showed the exit toast;
     * starts at 0, so the first such press always shows the toast.
     */
    private long mLastPress;

    private DrawerLayout mDrawerLayout;
    private View mProgressFrame;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private View mToolbarFrame;
    private ImageView mToolbarLogo;
    private TextView mToolbarTitle;
    private Button mToolbarButton;

    private NavigationView mNavigationView;
    private ImageView mNavMenuLogo;
    private TextView mNavMenuText;
    private ProgressBar mProgressBar;

    private TrackingManager mTrackMgr;
    private SettingsManager mSettingsManager;

    /**
     * Fragment instance last handled by onFragmentChanged(AbstractBaseFragment); compared by
     * reference so repeated back-stack callbacks for the same instance don't re-track the page or
     * re-show a tutorial.
     */
    private AbstractBaseFragment mLastFragment;
    /**
     * Class name, type and title of the current screen; written by onFragmentChanged and saved in
     * onSaveInstanceState so the toolbar can be restyled after recreation.
     */
    private String mFragmentName;
    private int mFragmentType;
    private String mTitle;
    /**
     * Optional callback run when the toolbar title is tapped; null means taps do nothing.
     */
    private OnTitleClickListener mTitleClickListener;
    /**
     * True between onResume and onPause; back presses are ignored and the scanner is deferred
     * while it is false.
     */
    private boolean isRunning;
    /**
     * Set when the scanner is requested while the activity is not running, so onResume opens it
     * later.
     */
    private boolean startScannerOnStart;
    /**
     * Language of the configuration captured on each pause; null until the first pause, which
     * keeps onConfigurationChanged from restarting before then.
     */
    private String mLang;
    /**
     * List item waiting for the camera permission; takePhoto stores it and the permission result
     * resumes the capture with it.
     */
    private IListContent mPhotoItem;
    /**
     * Marks that the watch list changed since the last sync; set by onWatchListChanged and cleared
     * by startSync when it actually syncs.
     */
    private boolean mStartSync = false;

    @Override
    protected void onStart(){
        // Registers for push on every start, not just on creation, so the push server gets the
        // current token each time the activity comes to the foreground.
        super.onStart();
        registerPushDevice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the toolbar state saved in onSaveInstanceState before any views exist; the
        // fields keep their current values when a key is missing.
        if (savedInstanceState != null) {
            mFragmentName = savedInstanceState.getString(KEY_FRAGMENT_NAME, mFragmentName);
            mFragmentType = savedInstanceState.getInt(KEY_FRAGMENT_TYPE, mFragmentType);
            mTitle = savedInstanceState.getString(KEY_TITLE, mTitle);
        }
        setContentView(R.layout.activity_main);

        mProgressFrame = findViewById(R.id.progressFrame);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarFrame = findViewById(R.id.toolbarFrame);
        // Both the toolbar frame and the toolbar get the same insets handler, which pads the view
        // by the top system inset and passes the insets on with that top value removed.
        mToolbarFrame.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            return updateInsetsForToolbar(view, windowInsets);
        });
        mToolbar.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            return updateInsetsForToolbar(view, windowInsets);
        });

        // Theme colors resolved once here and reused for the toolbar, drawer header, title, button
        // and progress bar tint.
        int mainColor = getPrimaryColor();
        int mainForegroundColor = getPrimaryForeColor();

        if (mToolbar != null) {
            mToolbar.setBackgroundColor(mainColor);
            mToolbar.setTitleTextColor(mainForegroundColor);
        }

        if (mToolbarFrame != null) {
            mToolbarFrame.setBackgroundColor(mainColor);
        }

        setSupportActionBar(mToolbar);

        // remove title because we show logo
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);

        // The drawer setup is skipped when the layout has no drawer, leaving mDrawerToggle null.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            // Drawer toggle bound to the toolbar; opening the drawer brings its view to the front
            // and re-lays it out so it draws above the content.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerView.bringToFront();
                    drawerView.requestLayout();
                }
            };
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
            // Clicks on the toolbar navigation icon while the drawer indicator is disabled go to
            // onToolbarNavigationClick, which turns them into back presses for non-root screens.
            mDrawerToggle.setToolbarNavigationClickListener(view -> onToolbarNavigationClick());
        }

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // The header is styled only when the navigation view actually has one; the logo and text
        // views found here are later filled in with the fair logo and the exhibition period.
        if (mNavigationView.getHeaderCount() > 0) {
            View headerLayout = mNavigationView.getHeaderView(0);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(mainColor);
                mNavMenuLogo = (ImageView) headerLayout.findViewById(R.id.navMenuLogo);
                mNavMenuText = (TextView) headerLayout.findViewById(R.id.navMenuText);
                mNavMenuText.setTextColor(mainForegroundColor);
            }
        }
        // The advertisement test entry is hidden from the drawer menu whenever it exists.
        if(mNavigationView.getMenu() != null) {
            if(mNavigationView.getMenu().findItem(R.id.drawer_advertisement_test) != null) {
                mNavigationView.getMenu().findItem(R.id.drawer_advertisement_test).setVisible(false);
            }
        }

        mToolbarLogo = (ImageView) findViewById(R.id.toolbarLogo);
        mToolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        mToolbarTitle.setTextColor(mainForegroundColor);
        mToolbarTitle.setOnClickListener(v -> {
            if (mTitleClickListener != null) {
                mTitleClickListener.onClick();
            }
        });
        mToolbarButton = (Button) findViewById(R.id.toolbarButton);
        mToolbarButton.setTextColor(mainForegroundColor);
        // The fair configuration may be missing when the application object or its data is
        // unavailable, in which case no logo is loaded.
        MesseFrankfurtApp fairApp = MesseFrankfurtApp.fromActivity(this);
        FairConfiguration fairConfig = null;

        if (fairApp != null) {
            fairConfig = fairApp.getFairConfiguration();
        }

        if (fairConfig != null) {
            fairApp.loadImageInto(fairConfig.getStyle().getDashboardLogoUrl(), mToolbarLogo);
            fairApp.loadImageInto(fairConfig.getStyle().getDashboardLogoUrl(), mNavMenuLogo);
        }

        // Asks for coarse location on each creation; askForPermission shows a rationale dialog
        // first and does nothing if the permission is already granted.
        String title = getString(R.string.permission_denied_title);
        String message = getString(R.string.permission_location_info);
        askForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, PERMISSION_REQUEST_COARSE_LOCATION, title, message);

        // Registering here means every push or pop of the back stack ends in onBackStackChanged,
        // which restyles the toolbar for the newly visible fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (mProgressBar != null) {
            // Tints the progress drawable with the foreground color so download progress stays
            // visible on the primary-colored toolbar.
            Drawable drawable = mProgressBar.getProgressDrawable();
            if (drawable != null) {
                drawable.setColorFilter(getPrimaryForeColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        if (mSettingsManager == null) {
            mSettingsManager = MesseFrankfurtApp.getSettingsManager(this);
        }

        // When the installed version code is higher than the stored one, the tutorials are reset
        // so they show again after an update; for example stored 41 and installed 42 triggers the
        // reset, equal values do not.
        int versionCode = getVersionNumber();
        int storedVersion = mSettingsManager.getIntValue("version_name");
        if (versionCode > storedVersion) {
            mSettingsManager.resetTutorials(versionCode);
        }

        // Launch intents are only honored on a fresh start; after recreation the FragmentManager
        // already restores the screens, so reopening them would stack duplicates.
        boolean startedFromIntent = savedInstanceState == null && startedActivity(getIntent());
        if (!startedFromIntent) {
            // With an empty back stack or no saved name the dashboard is shown and its state
            // applied; otherwise the fragments come back from the FragmentManager and only the
            // saved toolbar state is reapplied.
            if (fragmentManager.getBackStackEntryCount() == 0 || mFragmentName == null) {
                onFragmentChanged(showFragment(DashboardFragment.class));
            } else {
                onFragmentChanged(mFragmentName, mFragmentType, mTitle);
            }
        }

        // Beacon scanning starts only on a fair day with a BLE-ready device, and only if no beacon
        // manager exists yet, so recreation does not create a second manager or receiver.
        if(fairApp != null) {
            fairApp.checkFairStatus();
            if(fairApp.isFairToday() && fairApp.deviceIsBleReady()){
                //init beaconmanager only when there isn't already one
                if(fairApp.getBeaconManager() == null){
                    fairApp.initBeaconManager(false);
                    fairApp.registerBluetoothChangeReceiver();
                }
            }
            // Onboarding is shown over the dashboard unless an intent opened a screen or the
            // FragmentManager restores the screens.
            if (fairApp.showOnboardingTutorial() && savedInstanceState == null && !startedFromIntent) {
                // The onboarding fragment takes the theme colors as arguments; it is pushed on top
                // of the dashboard shown just above.
                Bundle args = new Bundle();
                args.putInt("onboarding_background_color", getPrimaryColor());
                args.putInt("onboarding_text_color", getPrimaryForeColor());
                AbstractBaseFragment fragment = showFragment(TutorialOnboardingFragment.class, args);
                onFragmentChanged(fragment);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isRunning must be set before startScanner below, because startScanner only opens the
        // scanner while it is true.
        isRunning = true;
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(this);
        Exhibition exhibition = null;
        if(dataModelManager != null){
            exhibition = dataModelManager.getExhibition();
        }
        // The drawer header text shows the exhibition date period once the data model has loaded
        // an exhibition.
        if(exhibition != null){
            if(mNavMenuText != null){
                mNavMenuText.setText(exhibition.getDatePeriod());
            }
        }
        // Syncs the watch list on every resume regardless of pending changes, and starts listening
        // for watch-list changes that will flag the next sync.
        startSync(true);
        FavoriteManager favManager = MesseFrankfurtApp.getFavoriteManager(this);
        if (favManager != null) {
            favManager.addOnWatchListChangeListener(this);
        }
        // Completes a scanner request that arrived while the activity was paused, for example a
        // permission result delivered before resume.
        if (startScannerOnStart) {
            startScanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On a fair day with BLE ready and background scanning enabled, leaving the foreground
        // stops the current monitoring and starts a fresh beacon manager in background mode.
        MesseFrankfurtApp fairApp = getFairApp();
        if(fairApp != null){
            if(fairApp.isFairToday()){
                if(fairApp.deviceIsBleReady()){
                    //check if monitoring in background is enabled
                    if(fairApp.isBackgroundScanningEnabled()){
                        //check for foreground monitoring
                        if(!fairApp.isForegroundActive()){
                            //stop monitoring and start new instance for background scanning
                            fairApp.disableMonitoring();
                            fairApp.initBeaconManager(true);
                        }
                    }
                }
            }
        }

        isRunning = false;

        // Captures the current language so onConfigurationChanged can detect a language switch
        // made while the activity was away.
        Resources resources = getResources();
        if (resources != null) {
            Configuration conf = resources.getConfiguration();
            if (conf != null) {
                if (conf.locale != null) {
                    mLang = conf.locale.getLanguage();
                }
            }
        }
        // Syncs only if the watch list changed since the last sync, then stops listening so
        // changes while paused are not flagged here.
        startSync(mStartSync);
        FavoriteManager favManager = MesseFrankfurtApp.getFavoriteManager(this);
        if (favManager != null) {
            favManager.removeOnWatchListChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops audio guide playback and unregisters the Bluetooth receiver registered in onCreate
        // when the activity is torn down.
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            app.getAudioManager().stopPlaying();
            app.unregisterBluetoothChangeReceiver();
        }
    }

    /**
     * Opens the screen an intent asks for and returns true when it handled the request, so
     * onCreate skips showing the dashboard; the intermediate screens are pushed first so back
     * navigation walks through them.
     */
    private boolean startedActivity(Intent intent){
        if (intent != null && intent.hasExtra(INTENT_FRAGMENT)) {
            Log.i(TAG, "Intent is not null, I think there are some informations");
            //Intent arrived in the MainActivity, so we take out the information
            String id = intent.getStringExtra(INTENT_ID);
            String fragmentName = intent.getStringExtra(INTENT_FRAGMENT);
            boolean hasID = id != null && !id.isEmpty();
            boolean hasFragment = fragmentName != null && !fragmentName.isEmpty();
            if(hasFragment) {
                // The beacon detail screen needs a non-empty id; it is reached through the
                // dashboard and the near tabs, passing the id as the "id" argument.
                if (hasID && fragmentName.equals("NearDetailsFragment")) {
                    //call details Fragment
                    showFragment(DashboardFragment.class);
                    showFragment(NearTabsFragment.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    AbstractBaseFragment fragment = showFragment(NearDetailsFragment.class, bundle);
                    onFragmentChanged(fragment);
                    return true;
                } else if(fragmentName.equals("AudioGuideFragment")) {
                    showFragment(DashboardFragment.class);
                    AbstractBaseFragment fragment = showFragment(AudioGuideFragment.class);
                    onFragmentChanged(fragment);
                    return true;
                } else if(fragmentName.equals("ExhibitorDetailsFragment")) {
                    showFragment(DashboardFragment.class);
                    MesseFrankfurtApp app = getFairApp();
                    if (app != null) {
                        DatabaseManager mgr = app.getDatabaseManager();
                        if(mgr != null) {
                            Exhibitor exhibitor = mgr.getExhibitor(id);
                            if (exhibitor != null) {
                                showFragment(ExhibitorListFragment.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("id", id);
                                AbstractBaseFragment fragment = showFragment(ExhibitorDetailsFragment.class, bundle);
                                onFragmentChanged(fragment);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        // Any other fragment name, or an intent without the fragment extra, is not handled here.
        return false;
    }

    /**
     * app is already running and receives an intent that may ask to open a fragment
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The result is ignored here because the activity already has a screen; a matching intent
        // just pushes its screens on top.
        startedActivity(intent);
    }

    /**
     * Below Android 6.0 permissions are granted at install time, so the check reports true there.
     */
    public boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Shows a rationale dialog first and only calls requestPermissions when the user confirms;
     * declining just closes the dialog. When the permission is already granted, or on versions
     * before Android 6.0, the camera request code opens the scanner right away and other codes do
     * nothing.
     */
    public void askForPermission(final String permission, final int requestCode, String title, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    requestPermissions(new String[]{permission}, requestCode);
                });
                alertBuilder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
                alertBuilder.show();
            } else {
                if (requestCode == PERMISSION_REQUEST_CAMERA) {
                    startScanner();
                }
            }
        } else {
            if (requestCode == PERMISSION_REQUEST_CAMERA) {
                startScanner();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, which comes back when the request is interrupted, is
        // ignored entirely, including the call to the superclass.
        if (grantResults != null && grantResults.length > 0) {
            if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                }
            } else if (requestCode == PERMISSION_REQUEST_CAMERA) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "camera permission granted");
                    startScanner();
                }
            } else if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "write external storage permission granted");
                }
            } else if (requestCode == PERMISSION_REQUEST_CAMERA_FOR_COMMON) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the photo capture for the item stored by takePhoto and clears it so
                    // a later grant does not reuse a stale item.
                    takePhoto(mPhotoItem);
                    mPhotoItem = null;
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // restart on language change; update the width of the toolbar title if rotation takes place
        if (mLang != null && !newConfig.locale.getLanguage().equals(mLang)) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Posting the width update lets the button finish layout first. Example: a 1080 pixel wide
        // display and a 200 pixel button give the title a maximum width of 680 pixels.
        if(newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            if(mToolbarButton != null && mToolbar != null && mToolbarTitle != null && getWindowManager() != null && getWindowManager().getDefaultDisplay() != null){
                Display display = getWindowManager().getDefaultDisplay();
                if(display != null){
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    mToolbarButton.post(new Runnable() {
                        @Override
                        public void run() {
                            mToolbarTitle.setMaxWidth(width - mToolbarButton.getWidth() * 2);
                        }
                    });
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (!isRunning) {
            // Activity isn't running, ignore back presses
            return;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; otherwise the visible fragment gets the first chance,
        // and returning true from its onBackPressed consumes the press.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            AbstractBaseFragment fragment = getVisibleFragment();
            if (fragment != null && fragment.onBackPressed()) {
                // done
            } else if ((fragment!= null && fragment.getFragmentType() == 0 && fragment instanceof DashboardFragment) ||
                    (fragment!= null && fragment.getFragmentType() == 5 && fragment instanceof TutorialOnboardingFragment)) {
                // On the dashboard or the onboarding screen back asks for confirmation: a press
                // more than 3500 ms after the last toast shows the toast again, a press within
                // that time finishes. Example: toast at 10000 ms, second press at 12000 ms gives
                // 2000, which is not above 3500, so the activity finishes.
                long currentTime = System.currentTimeMillis();
                if (currentTime - mLastPress > 3500) {
                    Toast.makeText(getBaseContext(), R.string.confirm_exit, Toast.LENGTH_LONG).show();
                    mLastPress = currentTime;
                } else {
                    finish();
                }
            } else {
                // All other screens fall back to the default handling, which pops the back stack.
                super.onBackPressed();
            }
        }
    }

    private void onFragmentChanged(AbstractBaseFragment fragment) {
        // Null fragments and the same instance seen again are skipped, so tracking and tutorials
        // run once per newly visible fragment.
        if (fragment != null && mLastFragment != fragment) {
            mLastFragment = fragment;
            onFragmentChanged(fragment.getClass().getName(), fragment.getFragmentType(), fragment.getTitle(this));

            trackPage(fragment);
            // create tutorial if needed
            if(fragment instanceof GroundPlanFragment) {
                showModulTutorial(fragment.getClass(),(GroundPlanFragment) fragment);
            } else {
                showModulTutorial(fragment.getClass(), null);
            }
        }
    }

    /**
     *
     * @param fragmentName name of fragment class
     * @param type fragment type
     * @param title toolbar title
     */
    private void onFragmentChanged(String fragmentName, int type, String title) {
        // Type drives the chrome: 0 gets the drawer indicator, an unlocked drawer and the menu
        // icon; other types lock the drawer closed and get a close, back or dashboard icon; type 4
        // underlines the title and type 5 hides the action bar.
        mFragmentName = fragmentName;
        mFragmentType = type;
        // Nothing is restyled before the toolbar exists or when the name is null; the name and
        // type are still stored for saving.
        if (mToolbar != null && fragmentName != null) {
            if (type == 0) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                showToolbarLogo(true);
                enableDrawerLayout(true);
                if (mNavigationView != null) {
                    mNavigationView.setNavigationItemSelectedListener(this);
                    // Returning to the dashboard also runs a pending watch-list sync.
                    if (fragmentName.equals(DashboardFragment.class.getName())) {
                        mNavigationView.setCheckedItem(R.id.drawer_dashboard);
                        startSync(mStartSync);
                    }
                }
                // A root screen with its own title replaces the logo with that title.
                if(!TextUtils.isEmpty(title)) {
                    showToolbarLogo(false);
                }
                showNavigationIcon(R.drawable.ic_navbar_menu);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
				int navIconId;
                switch (type) {
                    case 3:
                        navIconId = R.drawable.ic_navbar_close;
                        break;
                    case 6:
                        navIconId = R.drawable.ic_navbar_close;
                        break;
                    case 2:
                    case 4:
                        navIconId = R.drawable.ic_navbar_back;
                        break;
                    default:
                        navIconId = R.drawable.ic_navbar_dashboard;
                        break;
                }
                showNavigationIcon(navIconId);
                showToolbarLogo(false);
                enableDrawerLayout(false);
            }

            if (type == 4) {
                underLineTitle(true);
            } else {
                underLineTitle(false);
            }

            if (type == 5) {
                showActionBar(false);
            } else {
                showActionBar(true);
            }

            // The title is stored in mTitle by setTitle so it survives recreation through
            // onSaveInstanceState.
            setTitle(title);
            changeStatusBarColor(fragmentName);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps a String copy for saving; a null title clears both the stored value and the
        // toolbar text.
        mTitle = title != null ? title.toString() : null;
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(title);
        }
    }

    public void showToolBarTitle(boolean show){
        if(show){
            mToolbarTitle.setVisibility(View.VISIBLE);
        }else{
            mToolbarTitle.setVisibility(View.GONE);
        }
    }

    private void underLineTitle(boolean set) {
        if (mToolbarTitle != null) {
            if (set) {
                // The underline is the line drawable tinted with the foreground color, set as the
                // title background.
                mToolbarTitle.setBackground(TintUtils.tintDrawable(this, R.drawable.line, getPrimaryForeColor()));
            } else {
                mToolbarTitle.setBackground(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves what onCreate reads back to restyle the toolbar after recreation.
        if (savedInstanceState != null) {
            savedInstanceState.putString(KEY_FRAGMENT_NAME, mFragmentName);
            savedInstanceState.putInt(KEY_FRAGMENT_TYPE, mFragmentType);
            savedInstanceState.putString(KEY_TITLE, mTitle);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.drawer_dashboard) {
            showFragment(DashboardFragment.class);
        } else if (id == R.id.drawer_openingtimes) {
            // Opening times open as a link; when that succeeds the method returns false early,
            // leaving the drawer open and the item unselected. If the link cannot be opened it
            // falls through and only the drawer is closed.
            FairConfiguration fairConfig = getFairConfiguration();
            if (fairConfig != null && openLink(fairConfig.getOpeningTimes(), null)) {
                trackExternalLink("opening_hours");
                return false;
            }
        } else if (id == R.id.drawer_myaccount) {
            showFragment(MyAccountFragment.class);
        } else if (id == R.id.drawer_services) {
            showFragment(ServicesFragment.class);
        } else if (id == R.id.drawer_settings) {
            showFragment(SettingsFragment.class);
        } else if (id == R.id.drawer_imprint) {
            showFragment(ImprintFragment.class);
        }
        else if (id == R.id.drawer_advertisement_test) {
            showFragment(AdvertisementTestFragment.class);
        }

        // Every other item closes the drawer and marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    public void showFragment(AbstractBaseFragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Fragments that use transitions get enter, exit, pop-enter and pop-exit animations;
            // type 6 slides up and down, all others slide sideways.
            if (fragment.isUseTransitions()) {
                if(fragment.getFragmentType() == 6) {
                    transaction.setCustomAnimations(R.anim.sharing_slide_up, R.anim.sharing_slide_up_fade_out, R.anim.sharing_slide_down, R.anim.sharing_slide_down_fade_out);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
            // Showing the dashboard clears the whole back stack and is not itself added to it, so
            // it is always the root and back from it reaches the exit confirmation.
            if (fragment.getFragmentType() == 0 && fragment instanceof DashboardFragment) {
                for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                    fragmentManager.popBackStack();
                }
            } else {
                // Entries are named by class name, which popToFragment relies on to find the entry
                // to return to.
                transaction.addToBackStack(fragment.getClass().getName());
            }
            // commitAllowingStateLoss lets navigation happen even after the state has been saved,
            // for example from a callback arriving late, at the cost of that transaction not being
            // part of the saved state.
            transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Tracking helpers forward to the TrackingManager unless tracking is globally disabled, which
     * popToFragment does while it unwinds the stack; with no manager they do nothing.
     */
    public void trackContacting(String mediaType) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackContacting(mediaType);
        }
    }

    public void trackExternalLink(String title) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackExternalLink(title);
        }
    }

    public void trackPage(String title, String... data) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackPage(title, data);
        }
    }

    public void trackPage(AbstractBaseFragment fragment, String... data) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackPage(fragment, data);
        }
    }

    public void trackAction(String action, String category, String name) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackAction(action, category, name, false);
        }
    }

    public void trackProduct(String action, String sku, String category, String name, String brand, String price) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackProduct(action, sku, category, name, brand, price);
        }
    }

    /**
     * Looks the TrackingManager up lazily and caches it; a null result is retried on the next
     * call.
     */
    private TrackingManager getTrackingManager() {
        if (mTrackMgr == null) {
            mTrackMgr = MesseFrankfurtApp.getTrackingManager(this);
        }
        return mTrackMgr;
    }

    /**
     * Pops back-stack entries above the first entry named after the given class, leaving that
     * entry on top, with animations and tracking switched off while popping. Example: four entries
     * with the match at index 1 pops entries 3 and 2 and stops. If no entry matches, index equals
     * the count and nothing is popped.
     */
    public void popToFragment(Class<?> fragmentClass) {
        if (fragmentClass != null) {
            AbstractBaseFragment.disableAnimations = true;
            AbstractBaseFragment.disableTracking = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            String name = fragmentClass.getName();
            int entries = fragmentManager.getBackStackEntryCount();
            int index = entries;
            for (int i = 0; i < entries; i++) {
                FragmentManager.BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(i);
                if (name.equals(stackEntry.getName())) {
                    index = i;
                    break;
                }
            }
            for (int i = index + 1; i < entries; i++) {
                // Immediate pops run synchronously, so the flags are reset only after all the
                // intermediate fragments have been removed.
                fragmentManager.popBackStackImmediate();
            }
            AbstractBaseFragment.disableAnimations = false;
            AbstractBaseFragment.disableTracking = false;
        }
    }

    private AbstractBaseFragment showFragment(Class<?> fragmentClass) {
        return showFragment(fragmentClass, null);
    }

    /**
     * Maps a class to its factory, applies the bundle if given and shows the result; unlisted
     * classes return null and change nothing. A non-null bundle replaces any arguments the factory
     * set, so callers must put every argument the fragment needs into it.
     */
    public AbstractBaseFragment showFragment(Class<?> fragmentClass, Bundle bundle) {
        AbstractBaseFragment fragment = null;

        if (fragmentClass == DashboardFragment.class) {
            fragment = DashboardFragment.newInstance();
        } else if (fragmentClass == MyAccountFragment.class) {
            fragment = MyAccountFragment.newInstance();
        } else if (fragmentClass == ServicesFragment.class) {
            fragment = ServicesFragment.newInstance();
        } else if (fragmentClass == SettingsFragment.class) {
            fragment = SettingsFragment.newInstance();
        } else if (fragmentClass == ImprintFragment.class) {
            // The imprint screen is told which asset to load through the localized imprint string
            // rather than through arguments.
            fragment = ImprintFragment.newInstance();
            ((ImprintFragment) fragment).setAssetFileName(getString(R.string.imprint));

        } else if (fragmentClass == ExhibitorListFragment.class) {
            fragment = ExhibitorListFragment.newInstance();
        } else if (fragmentClass == GroundPlanFragment.class) {
            fragment = GroundPlanFragment.newInstance();
        } else if (fragmentClass == WatchListTabsFragment.class) {
            fragment = WatchListTabsFragment.newInstance();
        } else if (fragmentClass == EventListFragment.class) {
            fragment = EventListFragment.newInstance();
        } else if (fragmentClass == SpecialsFragment.class) {
            fragment = SpecialsFragment.newInstance();
        } else if (fragmentClass == NearTabsFragment.class) {
            fragment = NearTabsFragment.newInstance();
        } else if (fragmentClass == MyDownloadsFragment.class) {
            fragment = MyDownloadsFragment.newInstance();
        } else if (fragmentClass == AudioGuideFragment.class) {
            fragment = AudioGuideFragment.newInstance();
        } else if (fragmentClass == NewsTabsFragment.class) {
            fragment = NewsTabsFragment.newInstance();
        } else if (fragmentClass == LayarFragment.class) {
            fragment = LayarFragment.newInstance();
        } else if (fragmentClass == TrendsFragment.class) {
            fragment = TrendsFragment.newInstance();
        }  else if (fragmentClass == AdvertisementTestFragment.class) {
            fragment = AdvertisementTestFragment.newInstance();
        }else if (fragmentClass == ScannerFragment.class) {
            fragment = ScannerFragment.newInstance();
        } else if (fragmentClass == ExhibitorDetailsFragment.class) {
            fragment = ExhibitorDetailsFragment.newInstance();
        } else if (fragmentClass == ExhibitorFilterFragment.class) {
            fragment = ExhibitorFilterFragment.newInstance();
        } else if (fragmentClass == ProductDetailsFragment.class) {
            fragment = ProductDetailsFragment.newInstance();
        } else if (fragmentClass == VideoFragment.class) {
            fragment = VideoFragment.newInstance();
        } else if (fragmentClass == NearDetailsFragment.class) {
            fragment = NearDetailsFragment.newInstance();
        } else if (fragmentClass == SessionDetailsFragment.class) {
            fragment = SessionDetailsFragment.newInstance();
        } else if (fragmentClass == SessionContactDetailsFragment.class) {
            fragment = SessionContactDetailsFragment.newInstance();
        } else if (fragmentClass == EventFilterFragment.class) {
            fragment = EventFilterFragment.newInstance();
        } else if (fragmentClass == NewsFilterFragment.class) {
            fragment = NewsFilterFragment.newInstance();
        } else if (fragmentClass == EventDetailsFragment.class) {
            fragment = EventDetailsFragment.newInstance();
        } else if (fragmentClass == HallPlanFragment.class) {
            fragment = HallPlanFragment.newInstance();
        } else if (fragmentClass == WebViewFragment.class) {
            fragment = WebViewFragment.newInstance();
        } else if (fragmentClass == WebViewExternFragment.class) {
            fragment = WebViewExternFragment.newInstance();
        } else if (fragmentClass == JobOffersFragment.class) {
            fragment = JobOffersFragment.newInstance();
        } else if (fragmentClass == TutorialOnboardingFragment.class) {
            fragment = TutorialOnboardingFragment.newInstance();
        } else if (fragmentClass == SessionTabsFragment.class) {
            fragment = SessionTabsFragment.newInstance();
        } else if (fragmentClass == SessionFilterFragment.class) {
            fragment = SessionFilterFragment.newInstance();
        } else if (fragmentClass == SessionContactFilterFragment.class) {
            fragment = SessionContactFilterFragment.newInstance();
        }

        if (fragment != null) {
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            showFragment(fragment);
        }
        return fragment;
    }

    @Override
    public void onDashboardItemClick(DashboardItem dashboardItem) {
        // A tile with a link opens it as an external link and tracks it under its tracking key;
        // the key is only consulted when the link is empty.
        if (!TextUtils.isEmpty(dashboardItem.getLink())) {
            openLink(dashboardItem.getLink(), null);
            trackExternalLink(dashboardItem.getTrackingKey());
        } else {
            // Unknown keys do nothing.
            switch (dashboardItem.getKey()) {
                case "watch_list":
                    showFragment(WatchListTabsFragment.class);
                    break;
                case "scanner":
                    // The scanner goes through the camera permission flow; it opens once the
                    // permission is granted.
                    String title = getString(R.string.permission_camera_title);
                    String message = getString(R.string.permission_camera_info);
                    askForPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA, title, message);
                    break;
                case "downloads":
                    showFragment(MyDownloadsFragment.class);
                    break;
                case "audio_guide":
                    showFragment(AudioGuideFragment.class);
                    break;
                case "exhibitor":
                    showFragment(ExhibitorListFragment.class);
                    break;
                case "events":
                    showFragment(EventListFragment.class);
                    break;
                case "sessions":
                    showFragment(SessionTabsFragment.class);
                    break;
                case "trends":
                    showFragment(TrendsFragment.class);
                    break;
                case "news":
                    showFragment(NewsTabsFragment.class);
                    break;
                case "specials":
                    showFragment(SpecialsFragment.class);
                    break;
                case "near":
                    showFragment(NearTabsFragment.class);
                    break;
                case "ground_plan":
                    showFragment(GroundPlanFragment.class);
                    break;
                case "job_offers":
                    showFragment(JobOffersFragment.class);
                    break;
                case "layar":
                    // Tries to open the tile's URL in an installed app and shows the in-app screen
                    // with the tile's header text only when no activity can handle it.
                    if(!startApp(dashboardItem.getLayarUrl())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("header_text", dashboardItem.getHeaderText());
                        showFragment(LayarFragment.class, bundle);
                    }
                    break;
                case "connect":
                    // Opens the messenger directly, or the account screen when not logged in,
                    // without waiting for a result.
                    startMessenger(false);
                    break;
            }
        }
    }

    /**
     * Returns false without launching when no activity resolves the view intent.
     */
    private boolean startApp(String url) {
        Intent layarIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Verify that calling intent will resolve to an activity
        if (!MesseFrankfurtApp.isIntentAvailable(this, layarIntent)) {
            return false;
        }
        startActivity(layarIntent);
        return true;
    }

    private void changeStatusBarColor(String fragmentName) {
        // Detail screens with their own header get a black or white status bar area; every other
        // screen uses the primary color.
        if (fragmentName.equals(ProductDetailsFragment.class.getName()) ||
                fragmentName.equals(ContactPersonDetailsFragment.class.getName()) ||
                fragmentName.equals(EventContactDetailFragment.class.getName()) ||
                fragmentName.equals(SessionContactDetailsFragment.class.getName())) {
            setStatusBarColor(Color.BLACK);
        } else if (fragmentName.equals(ExhibitorDetailsFragment.class.getName()) ||
                fragmentName.equals(NearDetailsFragment.class.getName())) {
            setStatusBarColor(Color.WHITE);
        } else {
            setStatusBarColor(getPrimaryColor());
        }
    }

    /**
     * The colored area is the toolbar frame, which sits under the status bar because it is padded
     * by the top inset; the status bar text color is chosen from that background.
     */
    private void setStatusBarColor(int color) {
        if (mToolbarFrame != null) {
            mToolbarFrame.setBackgroundColor(color);
            setStatusBarTextColor(AbstractBaseFragment.calculateTextColor(color));
        }
    }

    /**
     * Returns true when the link was shown. Links with the local scheme open an asset in the
     * in-app web view; other links open in a custom tab when any browser supports it, else in any
     * app that views URLs. An empty URL or no handler gives false.
     */
    public boolean openLink(String url, String title) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("local://")) {
                Bundle bundle = new Bundle();
                bundle.putString("asset_file_name", url.substring(8));
                if (title != null) {
                    bundle.putString("title", title);
                }
                showFragment(WebViewFragment.class, bundle);
                return true;
            } else {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                List<String> packageNames = getCustomTabsPackages();
                if (packageNames.size() > 0) {
                    // The custom tab is colored with the primary color, uses the app's slide
                    // animations, shows the page title and has a back-style close icon and a share
                    // button, both tinted with the foreground color.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(getPrimaryColor());
                    builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
                    builder.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right);
                    builder.addDefaultShareMenuItem();
                    builder.setShowTitle(true);
                    Drawable back = getResources().getDrawable(R.drawable.ic_navbar_back);
                    TintUtils.drawableToBitmap(back);
                    Bitmap backIcon = TintUtils.tintBitmap(TintUtils.drawableToBitmap(back), getPrimaryForeColor());
                    builder.setCloseButtonIcon(backIcon);
                    Bitmap shareIconToTint = TintUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_navbar_share_android));
                    Bitmap shareIcon = TintUtils.tintBitmap(shareIconToTint, getPrimaryForeColor());
                    Intent actionIntent = new Intent(Intent.ACTION_SEND);
                    actionIntent.setType("text/plain");
                    actionIntent.putExtra(Intent.EXTRA_TEXT, url);
                    // The share button fires a plain-text send intent carrying the URL;
                    // FLAG_IMMUTABLE is needed for pending intents on recent Android versions.
                    PendingIntent pIntent = PendingIntent.getActivity(this, 123, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setActionButton(shareIcon, getString(R.string.share), pIntent);
                    CustomTabsIntent customTabsIntent = builder.build();
                    // When the browser package named by CHROME_PACKAGE_NAME supports custom tabs
                    // it is picked explicitly; otherwise the system chooses among the supporting
                    // packages.
                    if (packageNames.contains(CHROME_PACKAGE_NAME)) {
                        customTabsIntent.intent.setPackage(CHROME_PACKAGE_NAME);
                    }
                    customTabsIntent.launchUrl(this, Uri.parse(url));
                    // The tinted close icon bitmap is recycled once the tab has been launched.
                    if (backIcon != null && !backIcon.isRecycled()) {
                        backIcon.recycle();
                    }
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (MesseFrankfurtApp.isIntentAvailable(this, intent)) {
                        startActivity(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists the packages that can view a web URL and also provide the custom tabs service; an
     * empty list makes openLink fall back to a plain view intent.
     */
    private List<String> getCustomTabsPackages() {
        PackageManager pm = getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            String packageName = info.activityInfo.packageName;
            serviceIntent.setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(packageName);
            }
        }
        return packagesSupportingCustomTabs;
    }

    /**
     * Returns the first visible AbstractBaseFragment in the FragmentManager's list, or null when
     * none is visible, such as during a transaction.
     */
    public AbstractBaseFragment getVisibleFragment() {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        if (allFragments != null) {
            for (Fragment fragment : allFragments) {
                if (fragment instanceof AbstractBaseFragment && fragment.isVisible()) {
                    return (AbstractBaseFragment) fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onListContentClick(IListContent content) {
        // Every branch that opens a detail screen passes the item id under "id"; checks run in
        // order, so the first matching type wins.
        String id = content.getId();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        if (content instanceof Exhibitor) {
            showFragment(ExhibitorDetailsFragment.class, bundle);
        } else if (content instanceof Event) {
            showFragment(EventDetailsFragment.class, bundle);
        } else if (content instanceof Session) {
            showFragment(SessionDetailsFragment.class, bundle);
        } else if (content instanceof SessionContact) {
            showFragment(SessionContactDetailsFragment.class, bundle);
        } else if (content instanceof Video) {
            // Videos and plain downloads clicked through this variant only show an error
            // notification; they are opened through the variant that also receives the exhibitor
            // id.
            showNotification(getString(R.string.title_error));
        } else if (content instanceof Download) {
            showNotification(getString(R.string.title_error));
        } else if (content instanceof BeaconListItemModel){
            showFragment(NearDetailsFragment.class, bundle);
        } else if(content instanceof Hall){
            showFragment(HallPlanFragment.class, bundle);
        } else if(content instanceof SpecialListContent && content.getContentType().equals("TopGroundplan")) {
            showFragment(GroundPlanFragment.class);
        } else if(content instanceof ExhibitorDownload){
            // Exhibitor downloads are wrapped in a MyDownload whose payload is the download
            // serialized to JSON and offered in a bottom sheet; items without a download are
            // ignored.
            ExhibitorDownload exhibitorDownload = (ExhibitorDownload) content;
            Download download = exhibitorDownload.getDownload();
            if(download != null) {
                MyDownload myDownload = new MyDownload(content.getId(), exhibitorDownload.getExhibitorId(), exhibitorDownload.getType(), content.getContentType(), GsonUtils.getInstance().toJson(download));
                showBottomSheetDialog(myDownload, "Download");
            }
        }
    }

    @Override
    public void onListContentClick(String exhibitorId, String type, IListContent content) {
        // Nothing happens when the application object is unavailable.
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            if (content instanceof Video) {
                // Exhibitor videos are offered in the bottom sheet as a MyDownload with the video
                // serialized to JSON; other videos play directly.
                if ("Exhibitor".equals(type)) {
                    MyDownload myDownload = new MyDownload(content.getId(), exhibitorId, type, content.getContentType(), GsonUtils.getInstance().toJson(content));
                    showBottomSheetDialog(myDownload, "Video");
                } else {
                    showVideo((Video) content);
                }
            } else if (content instanceof Download) {
                DatabaseManager mgr = app.getDatabaseManager();
                Download download = (Download) content;
                String fileName = download.getFile();
                String title = download.getTitle();
                Exhibitor exhibitor = mgr.getExhibitor(exhibitorId);
                if(exhibitor != null) {
                    // The tracked name joins the prefix, title and exhibitor name, so title T and
                    // exhibitor N give download_T_N; nothing is tracked if the exhibitor is
                    // unknown.
                    trackAction("exhibitor_download", "24", String.format("%s%s_%s", "download_", title, exhibitor.getName()));
                }
                // Exhibitor files not yet stored locally are offered in the bottom sheet; stored
                // files and non-exhibitor downloads go straight to openDownload.
                if("Exhibitor".equals(type) && !mgr.isDownload(fileName)){
                    MyDownload myDownload = new MyDownload(fileName, exhibitorId, type, content.getContentType(), GsonUtils.getInstance().toJson(content));
                    showBottomSheetDialog(myDownload, "Download");
                } else {
                    openDownload(download);
                }
            } else if (content instanceof ExhibitorDownload) {
                if(!TextUtils.isEmpty(exhibitorId)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", exhibitorId);
                    showFragment(ExhibitorDetailsFragment.class, bundle);
                }
            } else if (content instanceof ExhibitorContact) {
                ExhibitorContact contact = (ExhibitorContact) content;
                // Contact persons are built with their own factory because showFragment(Class,
                // Bundle) has no case for them.
                showFragment(ContactPersonDetailsFragment.newInstance(contact, exhibitorId));
            }
        }
    }

    /**
     * The bottom sheet gets the application object and the download before it is shown under the
     * given tag.
     */
    private void showBottomSheetDialog(MyDownload myDownload, String tag){
        CustomBottomSheetDialogFragment bottomSheetDialogFragment = new CustomBottomSheetDialogFragment();
        bottomSheetDialogFragment.setApp(getFairApp());
        bottomSheetDialogFragment.setMyDownload(myDownload);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onBackStackChanged() {
        // Runs after every push and pop, so the toolbar always matches the fragment that is now
        // visible.
        AbstractBaseFragment fragment = getVisibleFragment();
        onFragmentChanged(fragment);
    }

    @Override
    public void onToolbarNavigationClick() {
        AbstractBaseFragment visibleFragment = getVisibleFragment();
        // Non-root screens treat the navigation icon as back so the fragment's own back handling
        // applies; on root screens the drawer toggle handles the click.
        if (visibleFragment != null && visibleFragment.getFragmentType() != 0) {
            // do onBackPressed because of fragment click handling
            onBackPressed();
        } else {
            // do nothing because of drawer handling
        }
    }

    public void showLoadingProgress() {
        if (mProgressFrame != null) {
            mProgressFrame.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingProgress() {
        if (mProgressFrame != null) {
            mProgressFrame.setVisibility(View.GONE);
        }
    }

    /**
     * A resource id of 0 hides the button; the listener is set either way, so passing null clears
     * the previous one.
     */
    public void showToolbarButton(int nameId, final View.OnClickListener clickListener) {
        if (mToolbarButton != null) {
            if (nameId != 0) {
                mToolbarButton.setText(nameId);
                mToolbarButton.setVisibility(View.VISIBLE);
            } else {
                mToolbarButton.setVisibility(View.GONE);
            }
            mToolbarButton.setOnClickListener(clickListener);
            // The title width is recalculated after layout: with the button visible the title may
            // use the toolbar width minus twice the button width, for example 1000 minus 2 times
            // 150 gives 700; with it hidden the title may use the full toolbar width.
            if(mToolbarTitle != null && mToolbar != null) {
                if(nameId != 0) {
                    mToolbarButton.post(new Runnable() {
                        @Override
                        public void run() {
                            mToolbarTitle.setMaxWidth(mToolbar.getWidth() - mToolbarButton.getWidth() * 2);
                        }
                    });
                } else {
                    // button is set to GONE -> we get no size and therefore we need to override on post method
                    mToolbarButton.post(new Runnable() {
                        @Override
                        public void run() {
                            mToolbarTitle.setMaxWidth(mToolbar.getWidth());
                        }
                    });
                }
            }
        }
    }

    /**
     * Register device at PushServer for receiving Push messages
     */
    public void registerPushDevice() {
        MesseFrankfurtApp app = getFairApp();
        PushManager mgr = null;
        if (app != null) {
            mgr = app.getPushManager();
        }
        // Registers the token returned by Firebase Instance ID with the push manager; nothing
        // happens when the application or its push manager is missing.
        if (mgr != null) {
            mgr.registerDevice(FirebaseInstanceId.getInstance().getToken());
        }
    }

    private void startScanner() {
        // Opens the scanner only while running; otherwise the request is remembered and onResume
        // calls this again.
        if (isRunning) {
            trackPage("scanner");
            showFragment(ScannerFragment.class);
            startScannerOnStart = false;
        } else {
            startScannerOnStart = true;
        }
    }

    public void openDownload(Download download) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            // Downloads without a file name are ignored; the page is tracked with the download
            // title before anything is fetched.
            String fileName = download.getFile();
            if (fileName != null) {
                String title = download.getTitle();
                trackPage("documentdetail", title);
                FairConfiguration fairConfig = getFairConfiguration();
                if (fairConfig != null) {
                    String url = fairConfig.buildDownloadUrl(fileName);
                    DataDownloadManager mgr = MesseFrankfurtApp.getDownloadManager(this);
                    if (mgr != null) {
                        // The local file name is derived from the title and file name; an existing
                        // file is opened directly, otherwise it is downloaded when a network is
                        // available, or a no-network notification is shown.
                        String toName = Download.createSaveName(title, fileName);
                        File newFile = app.createFile(toName);
                        if (!newFile.exists()) {
                            if (app.isNetworkAvailable()) {
                                String id = download.getId();
                                Uri toUri = Uri.fromFile(newFile);
                                mgr.downloadFile(Uri.parse(url), toName, toUri, id, "Download", app);
                            } else {
                                showNotification(getString(R.string.no_network));
                            }
                        } else {
                            openFile(newFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the file through a FileProvider URI with read permission granted; NO_HISTORY keeps the
     * viewer out of the task's history.
     */
    public void openFile(File file) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null && file != null) {
            Uri uri = FileUtils.getFileProviderUri(this, file);
            String mimeType;
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            mimeType = FileUtils.getMimeTypeFromFilename(file.getName());

            // When no MIME type can be derived from the file name, the file is offered as a PDF.
            if (mimeType == null || mimeType.isEmpty()) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
            }
            // Shows a short toast instead of launching when no app can view the file.
            if (MesseFrankfurtApp.isIntentAvailable(this, intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.cant_open_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setTitleClickListener(OnTitleClickListener onTitleClickListener) {
        mTitleClickListener = onTitleClickListener;
    }

    public void showVideo(Video video) {
        // Passes the video fields as arguments so the video screen does not need to look the video
        // up; a null video is ignored.
        if(video != null) {
            String id = video.getId();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("url", video.getUrl());
            bundle.putString("title", video.getTitle());
            bundle.putString("value", video.getValue());
            bundle.putString("description", video.getDescription());
            showFragment(VideoFragment.class, bundle);
        }
    }

    public void showNotification(String msg) {
        StatusBarNotification.make(this, msg).show();
    }

    /**
     * Callback for taps on the toolbar title, installed through setTitleClickListener.
     */
    public interface OnTitleClickListener {
        void onClick();
    }

    public void showToolbarLogo(boolean show) {
        if (mToolbarLogo != null) {
            mToolbarLogo.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void hideNavigationIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(null);
        }
    }

    public void showNavigationIcon(int resId){
        if(mToolbar != null) {
            Drawable resource = getResources().getDrawable(resId);
            setNavigationIcon(resource);
        }
    }

    /**
     * Non-null icons are tinted with the foreground color; null removes the icon.
     */
    public void setNavigationIcon(Drawable drawable) {
        if(mToolbar != null) {
            if(drawable != null) {
                mToolbar.setNavigationIcon(TintUtils.tintDrawable(drawable, getPrimaryForeColor()));
            } else {
                mToolbar.setNavigationIcon(null);
            }
        }
    }

    /**
     * Locking closed keeps the drawer from being swiped open on non-root screens.
     */
    private void enableDrawerLayout(boolean enable) {
        if (mDrawerLayout != null) {
            if (!enable) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    public void showActionBar(boolean visible){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if(visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    //Default method to set Progress of Download
    public void setDownloadProgress(int progress) {
        // Shows the bar and sets the value, hiding it again at exactly 100; values above 100 leave
        // it visible. Example: 40 shows the bar at 40, then 100 hides it.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);

            if(progress == 100) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows each module tutorial at most once: the seen flag is stored before the sheet is shown,
     * so it is not shown again even if the sheet is dismissed at once. Classes without a tutorial
     * leave the text null and show nothing.
     */
    private void showModulTutorial(Class<?> fragmentClass, TutorialBottomSheetFragment.OnTutorialDismissListener listener) {
        String tutorialText = null;
        if(mSettingsManager == null) {
            mSettingsManager = MesseFrankfurtApp.getSettingsManager(this);
        }
        if(fragmentClass == GroundPlanFragment.class) {
            if(!mSettingsManager.getBooleanValue("tutorial_hallplan")) {
                tutorialText = getString(R.string.tutorial_groundplan);
                mSettingsManager.storeBooleanValue("tutorial_hallplan", true);
            }
        } else if(fragmentClass == ExhibitorListFragment.class) {
            if(!mSettingsManager.getBooleanValue("tutorial_exhibitor")) {
                tutorialText = getString(R.string.tutorial_exhibitor);
                mSettingsManager.storeBooleanValue("tutorial_exhibitor", true);
            }
        } else if(fragmentClass == NearTabsFragment.class) {
            if(!mSettingsManager.getBooleanValue("tutorial_near")) {
                tutorialText = getString(R.string.tutorial_near);
                mSettingsManager.storeBooleanValue("tutorial_near", true);
            }
        } else if(fragmentClass == MyDownloadsFragment.class) {
            if(!mSettingsManager.getBooleanValue("tutorial_downloads")) {
                tutorialText = getString(R.string.tutorial_downloads);
                mSettingsManager.storeBooleanValue("tutorial_downloads", true);
            }
        }

        // The tutorial sheet gets its text and the theme colors as arguments and is shown under a
        // fixed tag.
        if(!TextUtils.isEmpty(tutorialText)) {
            Bundle bundle = new Bundle();
            bundle.putString("tutorial_text", tutorialText);
            bundle.putInt("tutorial_back_color", getPrimaryColor());
            bundle.putInt("tutorial_text_color", getPrimaryForeColor());
            TutorialBottomSheetFragment tutorialBottomSheetFragment = TutorialBottomSheetFragment.newInstance();
            if(listener != null) {
                tutorialBottomSheetFragment.setOnTutorialDismissListener(listener);
            }
            tutorialBottomSheetFragment.setArguments(bundle);
            tutorialBottomSheetFragment.show(getSupportFragmentManager(), "tutorial_dialog_fragment");
        }
    }

    @Override
    public void onWatchListChanged(String key, boolean fav) {
        // Only flags a pending sync; the sync itself runs on the next pause or when the dashboard
        // is shown.
        mStartSync = true;
    }

    private void startSync(boolean sync) {
        if(sync) {
            // The flag is cleared before syncing, so a change reported during the sync flags a new
            // one.
            mStartSync = false;
            DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(this);
            if (dataSyncManager != null) {
                dataSyncManager.synchronizeWatchList(null);
            }
        }
    }

    public void takePhoto(IListContent listContent) {
        // Without the camera permission the item is kept and the request made;
        // onRequestPermissionsResult calls this again on grant.
        if (listContent == null) {
            return;
        }
        if (!checkPermission(Manifest.permission.CAMERA)) {
            mPhotoItem = listContent;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_FOR_COMMON);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Only proceeds when an activity can handle image capture and the FavoriteManager
            // created a file for the item.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                FavoriteManager mgr = MesseFrankfurtApp.getFavoriteManager(this);
                if (mgr != null) {
                    photoFile = mgr.createPhotoFile(listContent);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileUtils.getFileProviderUri(this, photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Each activity that may handle the capture is granted read and write access
                    // to the FileProvider URI, because it writes the photo there.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // to take photo and add it to list
        if (requestCode == REQUEST_IMAGE) {
            FavoriteManager mgr = MesseFrankfurtApp.getFavoriteManager(this);
            if (mgr != null) {
                // The FavoriteManager gets the result code, whether or not the capture succeeded.
                mgr.onPictureTaken(resultCode);
            }
        } else if(requestCode == REQUEST_CONNECT_STARTUP) {
            // Calls the superclass back handling directly, skipping this class's override with its
            // drawer, fragment and exit-confirmation logic, so the screen behind the messenger's
            // starting screen is popped.
            if(resultCode == Activity.RESULT_OK) {
                // messenger startup finished, go back
                super.onBackPressed();
            }
        }
    }

    /**
     * Opens the messenger if the user is logged in with an account id, otherwise shows the account screen.
     */
    public void startMessenger(boolean useStartupScreenOnStart) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            SettingsManager mgr = app.getSettingsManager();
            // Opening the messenger needs both the logged-in flag and a non-empty account id;
            // otherwise the account screen opens with the connect flag and type 1 as arguments.
            boolean isLoggedIn = mgr.getBooleanValue("myacount_loggedin");
            String accountId = mgr.getStringValue("myacount_account_id", null);
            if(TextUtils.isEmpty(accountId) || !isLoggedIn) {
                Bundle args = new Bundle();
                args.putBoolean("connect", true);
                args.putInt(KEY_FRAGMENT_TYPE, 1);
                showFragment(MyAccountFragment.class, args);
            } else {
                Intent connectIntent = new Intent(this, FlutterActivity.class);
                connectIntent.putExtra("myacount_account_id", accountId);
                // With the startup flag the messenger is started for result, so a RESULT_OK return
                // pops one screen in onActivityResult.
                if(useStartupScreenOnStart) {
                    startActivityForResult(connectIntent, REQUEST_CONNECT_STARTUP);
                } else {
                    startActivity(connectIntent);
                }
            }
        }
    }

    /**
     * Pads the view's top by the system window top inset so its content sits below the status bar
     * while its background fills behind it. The insets returned keep left, right and bottom but
     * set top to 0.
     */
    private WindowInsets updateInsetsForToolbar(View v, WindowInsets windowInsets) {
        v.setPadding(v.getPaddingLeft(),
                windowInsets.getSystemWindowInsetTop(),
                v.getPaddingRight(),
                v.getPaddingBottom());
        return windowInsets.replaceSystemWindowInsets(
                windowInsets.getSystemWindowInsetLeft(),
                0,
                windowInsets.getSystemWindowInsetRight(),
                windowInsets.getSystemWindowInsetBottom());
    }
}

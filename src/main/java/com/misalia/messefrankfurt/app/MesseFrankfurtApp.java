/*
 * Ties every manager to the fair configuration under the application's lock. getDatabaseManager
 * names its database file after the configuration's id. setFairConfiguration closes that database
 * when the fair changes and drops the data model and the fair-today flag. checkFairStatus stops
 * the beacon scan inherited from BeaconApp on days the fair isn't held. Static getters give
 * activities the managers and yield null when the activity is null or its application is of
 * another class, and image loading completes relative URLs from the configuration.
 */
package com.misalia.messefrankfurt.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.ImageLoader;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.net.OkHttpCachedWrapper;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * The application: holds the selected fair configuration and one instance of each manager. The
 * managers are created on first use; the static getters serve the same instances to activities.
 * The selected configuration is kept as JSON in the settings, so it survives a restart.
 */
public class MesseFrankfurtApp extends BeaconApp {

    public static final String LAYAR_PACKAGE_NAME = "com.layar";

    /**
     * Settings key under which setFairConfiguration stores the configuration's JSON and from which
     * getFairConfiguration reads it back.
     */
    private static final String KEY_FAIR_CONFIGURATION = "fair_configuration";
    private static final String HTTP_CACHE_NAME = "http_cache";
    /**
     * 20 × 1024 × 1024 = 20 971 520 bytes of disk cache.
     */
    private static final int HTTP_CACHE_SIZE = 20 * 1024 * 1024;

    private FairConfiguration mFairConfiguration;
    /**
     * Null means not yet computed. isFairToday computes it on demand, and setFairConfiguration
     * clears it.
     */
    private Boolean mFairToday;
    private OkHttpCachedWrapper mOkHttpWrapper;
    private ImageLoader mImageLoader;
    private SettingsManager mSettingsManager;
    private DatabaseManager mDatabaseManager;
    private DataModelManager mDataModelManager;
    private DataSyncManager mDataSyncManager;
    private DataDownloadManager mDownloadManager;
    private FavoriteManager mFavoriteManager;
    private TrackingManager mTrackingManager;
    private PushManager mPushManager;
    private AudioGuideManager mAudioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase reads its project from the google_app_id resources
        FirebaseApp.initializeApp(this);
        // Glide is set up here, before anything loads an image, so it uses the app's module
        getImageLoader();
    }

    // =============================================================================================
    // Access from activities
    // =============================================================================================

    public static MesseFrankfurtApp fromActivity(Activity activity) {
        // A null activity or an application of another class gives null, so the static getters
        // below return null instead of throwing.
        Application application = activity != null ? activity.getApplication() : null;
        return application instanceof MesseFrankfurtApp ? (MesseFrankfurtApp) application : null;
    }

    public static SettingsManager getSettingsManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getSettingsManager() : null;
    }

    public static DatabaseManager getDatabaseManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDatabaseManager() : null;
    }

    public static DataModelManager getDataModelManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDataModelManager() : null;
    }

    public static DataSyncManager getDataSyncManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDataSyncManager() : null;
    }

    public static DataDownloadManager getDownloadManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDownloadManager() : null;
    }

    public static FavoriteManager getFavoriteManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getFavoriteManager() : null;
    }

    public static TrackingManager getTrackingManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getTrackingManager() : null;
    }

    // =============================================================================================
    // Fair configuration
    // =============================================================================================

    public synchronized FairConfiguration getFairConfiguration() {
        if (mFairConfiguration == null) {
            // While nothing is stored, the field stays null and the settings are read again on
            // each call. The nested synchronized getter is fine because the lock is reentrant.
            String json = getSettingsManager().getStringValue(KEY_FAIR_CONFIGURATION);
            if (json != null) {
                mFairConfiguration = GsonUtils.getInstance().fromJson(json, FairConfiguration.class);
            }
        }
        return mFairConfiguration;
    }

    /**
     * Each fair has its own database; selecting another fair closes the current one. The data
     * model is read afresh for the selected configuration.
     */
    public synchronized void setFairConfiguration(FairConfiguration config) {
        // Read through the getter so that a configuration stored in the settings but not yet
        // loaded is compared too.
        FairConfiguration current = getFairConfiguration();
        // The database is closed when either side is null or the ids differ. Selecting a fair with
        // the same id keeps the open database.
        if (mDatabaseManager != null && (current == null || config == null
                || !TextUtils.equals(current.getId(), config.getId()))) {
            mDatabaseManager.close();
            mDatabaseManager = null;
        }
        mFairConfiguration = config;
        // Dropped even for the same fair, so the data model is rebuilt for the new configuration
        // object.
        mDataModelManager = null;
        mFairToday = null;
        getSettingsManager().storeStringValue(KEY_FAIR_CONFIGURATION,
                config != null ? GsonUtils.getInstance().toJson(config) : null);
    }

    /**
     * Finds out whether the fair is held today and stops the beacon scan when it is not.
     */
    public synchronized void checkFairStatus() {
        FairConfiguration config = getFairConfiguration();
        // Today's date in the device's time zone as a four-digit year, then month and day.
        // Locale.US keeps ASCII digits for the comparison in isFairDay.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Without a configuration the fair counts as not held, which also stops the scan.
        mFairToday = config != null && config.isFairDay(today);
        if (!mFairToday) {
            disableMonitoring();
        }
    }

    public synchronized boolean isFairToday() {
        if (mFairToday == null) {
            // The first call can therefore stop the beacon scan as a side effect. Later calls
            // reuse the stored answer until the configuration changes.
            checkFairStatus();
        }
        return mFairToday;
    }

    /**
     * True while a page of the onboarding has not been seen.
     */
    public boolean showOnboardingTutorial() {
        SettingsManager settings = getSettingsManager();
        // True when any of the three flags reads false.
        return !settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_NEW_FEATURES)
                || !settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_IMPORTANT_DATA)
                || !settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_QUESTIONS);
    }

    // =============================================================================================
    // Managers
    // =============================================================================================

    @Override
    public synchronized SettingsManager getSettingsManager() {
        if (mSettingsManager == null) {
            mSettingsManager = new SettingsManager(this);
        }
        return mSettingsManager;
    }

    /**
     * Null while no fair is selected.
     */
    @Override
    public synchronized DatabaseManager getDatabaseManager() {
        FairConfiguration config = getFairConfiguration();
        if (mDatabaseManager == null && config != null) {
            // The file name comes from the fair's id, so an id of 42 gives "fair_42.db" and each
            // fair keeps its own database.
            mDatabaseManager = new DatabaseManager(this, "fair_" + config.getId() + ".db");
        }
        return mDatabaseManager;
    }

    public synchronized DataModelManager getDataModelManager() {
        if (mDataModelManager == null) {
            // Cleared by setFairConfiguration, so the next call builds it for the current fair.
            mDataModelManager = new DataModelManager(this);
        }
        return mDataModelManager;
    }

    public synchronized DataSyncManager getDataSyncManager() {
        if (mDataSyncManager == null) {
            mDataSyncManager = new DataSyncManager(this);
        }
        return mDataSyncManager;
    }

    public synchronized DataDownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new DataDownloadManager(this);
        }
        return mDownloadManager;
    }

    public synchronized FavoriteManager getFavoriteManager() {
        if (mFavoriteManager == null) {
            mFavoriteManager = new FavoriteManager(this);
        }
        return mFavoriteManager;
    }

    public synchronized TrackingManager getTrackingManager() {
        if (mTrackingManager == null) {
            mTrackingManager = new TrackingManager(this);
        }
        return mTrackingManager;
    }

    public synchronized PushManager getPushManager() {
        if (mPushManager == null) {
            mPushManager = new PushManager(this);
        }
        return mPushManager;
    }

    public synchronized AudioGuideManager getAudioManager() {
        if (mAudioManager == null) {
            mAudioManager = new AudioGuideManager(this);
        }
        return mAudioManager;
    }

    /**
     * onCreate calls this first, and resetManagers leaves it in place.
     */
    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this);
        }
        return mImageLoader;
    }

    /**
     * The client for the fair's server and its files. It keeps the server's cache headers and
     * answers from its cache while the server can't be reached.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (mOkHttpWrapper == null) {
            mOkHttpWrapper = new OkHttpCachedWrapper(this, HTTP_CACHE_NAME, HTTP_CACHE_SIZE, 0);
        }
        return (OkHttpClient) mOkHttpWrapper.getOkHttpClient();
    }

    /**
     * Forgets the fair: stops the audio guide and the beacon scan and deletes the databases.
     */
    public synchronized void resetApp() {
        // Audio and scanning are stopped and the database closed before the files are deleted.
        if (mAudioManager != null) {
            mAudioManager.stopPlaying();
        }
        disableMonitoring();
        if (mDatabaseManager != null) {
            mDatabaseManager.close();
            mDatabaseManager = null;
        }
        // databaseList covers all of the app's databases, not only the fair ones.
        for (String name : databaseList()) {
            deleteDatabase(name);
        }
        // mDatabaseManager is already null here, so this only clears the stored configuration and
        // the derived state.
        setFairConfiguration(null);
    }

    /**
     * The managers are created anew on their next use.
     */
    public synchronized void resetManagers() {
        // Closed before the field is dropped. The image loader, the HTTP client and the fair
        // configuration are kept.
        if (mDatabaseManager != null) {
            mDatabaseManager.close();
        }
        mSettingsManager = null;
        mDatabaseManager = null;
        mDataModelManager = null;
        mDataSyncManager = null;
        mDownloadManager = null;
        mFavoriteManager = null;
        mTrackingManager = null;
        mPushManager = null;
        mAudioManager = null;
    }

    // =============================================================================================
    // Files
    // =============================================================================================

    /**
     * A file of the downloads folder.
     */
    public File createFile(String name) {
        return new File(FileUtils.getDir(this, "downloads"), name);
    }

    public File createAudioFile(String title) {
        File file = getAudioManager().createAudioFile(title);
        // Creates the missing parent folders so the file can be written right away.
        file.getParentFile().mkdirs();
        return file;
    }

    public File createTrendsFile(String name) {
        return new File(FileUtils.getDir(this, "trends"), name);
    }

    // =============================================================================================
    // Images: relative paths are joined to the fair's base URL of their kind
    // =============================================================================================

    public void loadLogoInto(String url, ImageView view) {
        FairConfiguration config = getFairConfiguration();
        // Without a configuration the URL is passed on unchanged. The same holds for the two
        // loaders below.
        getImageLoader().loadImage(view.getContext(), config != null ? config.buildLogoUrl(url) : url, view);
    }

    public void loadImageInto(String url, ImageView view) {
        FairConfiguration config = getFairConfiguration();
        getImageLoader().loadImage(view.getContext(), config != null ? config.buildImageUrl(url) : url, view);
    }

    public void loadEventImageInto(String url, ImageView view) {
        FairConfiguration config = getFairConfiguration();
        getImageLoader().loadImage(view.getContext(), config != null ? config.buildEventImageUrl(url) : url, view);
    }

    // =============================================================================================
    // Device
    // =============================================================================================

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network counts, and it must be connected. A missing service gives false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean canMakePhoneCalls() {
        // Tells only whether the device has telephony hardware.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones startActivity can resolve. A null context gives false.
        return context != null && !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static String createPlayStoreLink(String packageName) {
        // Builds the web address of the store page for the given package.
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * Asks to restart the app now; a restart starts the beacon scan anew with the current
     * settings. onCancel runs when the user declines.
     */
    public void showRestartDialog(final Activity activity, final Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.restart_title)
                .setMessage(R.string.restart_message)
                .setPositiveButton(R.string.restart_now, (dialog, which) -> {
                    // The scan stops before the restart, and the splash screen then starts it
                    // again with the current settings.
                    disableMonitoring();
                    Intent intent = new Intent(activity, SplashActivity.class);
                    intent.putExtra(SplashActivity.KEY_KEEP_CONFIG, true);
                    // CLEAR_TASK removes the whole back stack, so the splash screen becomes the
                    // task's only activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel.run())
                .setOnCancelListener(dialog -> onCancel.run())
                .show();
    }
}

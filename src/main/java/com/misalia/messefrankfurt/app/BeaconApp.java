/*
 * Keeps the set of iBeacons near the device. initBeaconManager loads the beacon table and
 * registers a scan callback. findBeacon maps each advertisement to a database beacon, and
 * onBeaconSeen stamps its time and reports a newly entered beacon to the listener and as a
 * notification. A self-reposting exit check on the main-thread handler drops beacons that have
 * gone quiet, and a Bluetooth-off broadcast drops them all at once. mDetectedBeacons and mLastSeen
 * are shared by these paths and kept in step, so an id keeps a timestamp while its item is listed.
 * Subclasses supply the database and settings managers.
 */
package com.misalia.messefrankfurt.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.BeaconModel;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The beacon part of the app: scans for iBeacon advertisements over Android's Bluetooth LE
 * scanner, matches them against the beacons of the database and reports the beacons nearby.
 */
public abstract class BeaconApp extends Application {

    private static final String TAG = BeaconApp.class.getSimpleName();
    /**
     * getManufacturerSpecificData is looked up by this company identifier, and the bytes it
     * returns begin after the 2-byte identifier.
     */
    private static final int APPLE_MANUFACTURER_ID = 0x004C;
    /**
     * An iBeacon's manufacturer data: type 0x02, length 0x15, 16 bytes uuid, 2 bytes major, 2 bytes
     * minor and the tx power.
     */
    private static final byte[] IBEACON_PREFIX = new byte[]{0x02, 0x15};
    /**
     * Both prefix bytes must match exactly in the scan filter.
     */
    private static final byte[] IBEACON_PREFIX_MASK = new byte[]{(byte) 0xFF, (byte) 0xFF};
    /**
     * 2 prefix bytes + 16 uuid + 2 major + 2 minor + 1 tx power = 23. Shorter data is rejected
     * before the buffer reads could run past its end.
     */
    private static final int IBEACON_LENGTH = 23;
    /**
     * A beacon not heard for this long counts as left.
     */
    private static final long EXIT_TIMEOUT_MILLIS = 30000;
    /**
     * Period of mExitCheck. With the 30 s timeout, a beacon is dropped between 30 and about 35 s
     * after its last sighting.
     */
    private static final long EXIT_CHECK_MILLIS = 5000;
    /**
     * The same id is used to create the channel and to build each notification.
     */
    private static final String NOTIFICATION_CHANNEL = "nearby";

    /**
     * addBeacon is called on entry, and removeBeacon on timeout or when Bluetooth goes off. Only
     * one listener is held at a time.
     */
    public interface FairBeaconListener {
        void addBeacon(BeaconListItemModel item);

        void removeBeacon(BeaconListItemModel item);

        void onBluetoothStatusChange(boolean on);
    }

    /**
     * Main-looper handler that runs mExitCheck. Its removeCallbacks in disableMonitoring is what
     * cancels a pending check.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Entered beacons in entry order. An item is added only when its id had no timestamp, so each
     * id appears at most once.
     */
    private final ArrayList<BeaconListItemModel> mDetectedBeacons = new ArrayList<>();
    /**
     * Maps a beacon id to the SystemClock.elapsedRealtime() of its latest sighting. That clock is
     * monotonic, so changing the wall clock neither ages nor refreshes entries. A key being
     * present is what marks a beacon as entered.
     */
    private final HashMap<String, Long> mLastSeen = new HashMap<>();
    /**
     * Snapshot of the beacon table taken by initBeaconManager. Later database changes are seen
     * only after the next init.
     */
    private List<BeaconModel> mBeacons = Collections.emptyList();
    /**
     * The active scan callback. Non-null means monitoring is on, which both startScan and
     * mExitCheck test.
     */
    private ScanCallback mBeaconManager;
    private boolean mBackgroundMode;
    /**
     * True only when a scan was started in foreground mode while background scanning was enabled.
     */
    private boolean mForegroundActive;
    /**
     * Runtime switch checked before the notification settings.
     */
    private boolean mNotificationsEnabled = true;
    private FairBeaconListener mBeaconListener;
    private BroadcastReceiver mBluetoothReceiver;

    public abstract DatabaseManager getDatabaseManager();

    public abstract SettingsManager getSettingsManager();

    /**
     * Builds the list item of the beacon with this id from the beacon table, with its exhibitor if
     * it names one. Returns null for an unknown id.
     */
    public static BeaconListItemModel createBeaconListItem(String id, DatabaseManager databaseManager) {
        if (databaseManager == null) {
            return null;
        }
        BeaconModel beacon = databaseManager.getBeacon(id);
        if (beacon == null) {
            return null;
        }
        // The exhibitor is looked up only for a non-empty exhibitor id, and the item carries
        // whatever getExhibitor returns.
        if (!TextUtils.isEmpty(beacon.getExhibitorId())) {
            return new BeaconListItemModel(beacon, databaseManager.getExhibitor(beacon.getExhibitorId()));
        }
        return new BeaconListItemModel(beacon);
    }

    // =============================================================================================
    // Bluetooth and location
    // =============================================================================================

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service gives a null adapter, which callers treat as no Bluetooth.
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public boolean deviceIsBleReady() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter() != null;
    }

    /**
     * 1 when Bluetooth is on, 0 when it is off, -1 without an adapter.
     */
    public int getBluetoothStatus() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return -1;
        }
        return adapter.isEnabled() ? 1 : 0;
    }

    /**
     * Switches Bluetooth directly where the system allows it, else asks the user.
     */
    public void setBluetooth(boolean on) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // Nothing to do without an adapter or when the adapter is already in the requested state.
        if (adapter == null || adapter.isEnabled() == on) {
            return;
        }
        try {
            // enable and disable return false when the system refuses the switch. Only a refused
            // enable falls back to the system's request dialog; a refused disable is left as is.
            boolean done = on ? adapter.enable() : adapter.disable();
            if (!done && on) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Needed because the activity is started from the application context, outside any
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (SecurityException e) {
            // Thrown when the Bluetooth permission is missing, in which case the adapter keeps its
            // state.
            Log.w(TAG, "Bluetooth can't be switched", e);
        }
    }

    public boolean isLocationServicesEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // From API 28 the system's location switch is read. On earlier versions, location counts
        // as on when either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the system's location settings.
     */
    public void setLocation(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public void registerBluetoothChangeReceiver() {
        // Registers at most once. unregisterBluetoothChangeReceiver clears the field, so the
        // receiver can be registered again later.
        if (mBluetoothReceiver == null) {
            mBluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // With ERROR as the default, a broadcast without a state matches neither
                    // branch, and the TURNING_ON and TURNING_OFF states are ignored too.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        // startScan returns at once while monitoring is off. So this only restarts
                        // a scan whose callback initBeaconManager set up, for example while
                        // Bluetooth was off.
                        startScan();
                        onBluetoothStatusChange(true);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        // the system ends every scan with Bluetooth, so all beacons are left
                        removeAllBeacons();
                        onBluetoothStatusChange(false);
                    }
                }
            };
            registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public void unregisterBluetoothChangeReceiver() {
        if (mBluetoothReceiver != null) {
            // unregisterReceiver throws for a receiver that isn't registered. The null check and
            // the reset make repeated calls harmless.
            unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
    }

    private void onBluetoothStatusChange(boolean on) {
        if (mBeaconListener != null) {
            mBeaconListener.onBluetoothStatusChange(on);
        }
    }

    // =============================================================================================
    // Scanning
    // =============================================================================================

    public ScanCallback getBeaconManager() {
        return mBeaconManager;
    }

    /**
     * Starts scanning for the beacons of the database, at full rate or, for background, at low
     * power. A scan started in the foreground while background scanning is on keeps running at full
     * rate when the app is left; only a restart changes that.
     */
    public void initBeaconManager(boolean background) {
        // Stops any earlier scan and exit check first, so a re-init never leaves two callbacks
        // scanning or two check loops posted.
        disableMonitoring();
        DatabaseManager databaseManager = getDatabaseManager();
        // Without a selected fair there is no database. The scan then runs but matches nothing.
        mBeacons = databaseManager != null ? databaseManager.selectBeacons() : Collections.<BeaconModel>emptyList();
        mBackgroundMode = background;
        // disableMonitoring clears this again.
        mForegroundActive = !background && isBackgroundScanningEnabled();
        mBeaconManager = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onBeaconSeen(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are handled one by one, exactly like single results.
                for (ScanResult result : results) {
                    onBeaconSeen(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan isn't retried here. The callback stays set, so the next
                // Bluetooth-on broadcast calls startScan again.
                Log.w(TAG, "Beacon scan failed: " + errorCode);
            }
        };
        // With Bluetooth off, startScan does nothing but the callback stays, and the Bluetooth
        // receiver starts the scan once the adapter is on.
        startScan();
        // First exit check after 5 s. mExitCheck then re-posts itself while mBeaconManager is set.
        mHandler.postDelayed(mExitCheck, EXIT_CHECK_MILLIS);
    }

    /**
     * Stops scanning; the beacons found so far stay until the next scan.
     */
    public void disableMonitoring() {
        mHandler.removeCallbacks(mExitCheck);
        if (mBeaconManager != null) {
            // With Bluetooth off, getScanner returns null and no stop is sent, but the callback is
            // dropped anyway.
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(mBeaconManager);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Beacon scan can't be stopped", e);
                }
            }
            mBeaconManager = null;
        }
        mForegroundActive = false;
    }

    public boolean isForegroundActive() {
        return mForegroundActive;
    }

    public boolean isBackgroundScanningEnabled() {
        SettingsManager settingsManager = getSettingsManager();
        // Reads the "nearby_disable_foreground" flag. It is false when no settings manager is
        // available.
        return settingsManager != null && settingsManager.getNearbyBooleanValue("nearby_disable_foreground");
    }

    /**
     * The setting itself is stored by the caller. Turning it off ends a background scan in favour
     * of a foreground one.
     */
    public void setBackgroundScanning(boolean enabled) {
        // Only a running background-mode scan is restarted. Enabling the setting, or disabling it
        // while a foreground scan runs, leaves the scan as it is.
        if (!enabled && mBeaconManager != null && mBackgroundMode) {
            initBeaconManager(false);
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // The LE scanner is requested only with the adapter on; otherwise this returns null.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void startScan() {
        BluetoothLeScanner scanner = getScanner();
        // No scanner means Bluetooth is off, and no callback means monitoring is off; in both
        // cases nothing is scanned.
        if (scanner == null || mBeaconManager == null) {
            return;
        }
        // The system scanner delivers only advertisements with this manufacturer id whose data
        // starts with 0x02 0x15.
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(APPLE_MANUFACTURER_ID, IBEACON_PREFIX, IBEACON_PREFIX_MASK)
                .build();
        // Background mode uses low-power scanning, which reports less often. Foreground mode uses
        // low latency for quick updates on screen.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(mBackgroundMode ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, mBeaconManager);
        } catch (SecurityException e) {
            Log.w(TAG, "Beacon scan not permitted", e);
        }
    }

    private void onBeaconSeen(ScanResult result) {
        // Unknown or malformed advertisements end here.
        BeaconModel beacon = findBeacon(result.getScanRecord());
        if (beacon == null) {
            return;
        }
        String id = beacon.getId();
        // Every sighting refreshes the timestamp, but only the first one after an absence counts
        // as entering. For example, sightings at 10 000 ms and 12 000 ms enter once and leave the
        // timestamp at 12 000.
        boolean entered = !mLastSeen.containsKey(id);
        mLastSeen.put(id, SystemClock.elapsedRealtime());
        if (entered) {
            BeaconListItemModel item = createBeaconListItem(id, getDatabaseManager());
            if (item == null) {
                // An id without a list item is untracked again. The next sighting then retries the
                // database instead of the beacon staying entered with no item.
                mLastSeen.remove(id);
                return;
            }
            mDetectedBeacons.add(item);
            if (mBeaconListener != null) {
                mBeaconListener.addBeacon(item);
            }
            // The notification comes only on entry, so a beacon in range notifies once until it
            // times out and is seen again.
            showBeaconNotification(item);
        }
    }

    /**
     * Reads uuid, major and minor from an iBeacon advertisement and returns the beacon of the
     * database with the same three, or null.
     */
    private BeaconModel findBeacon(ScanRecord record) {
        // The returned bytes start after the company id, so data[0] is the iBeacon type byte.
        byte[] data = record != null ? record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID) : null;
        if (data == null || data.length < IBEACON_LENGTH
                || data[0] != IBEACON_PREFIX[0] || data[1] != IBEACON_PREFIX[1]) {
            return null;
        }
        // A view from index 2 covering 20 bytes: 16 for the uuid, 2 for major and 2 for minor. The
        // tx power byte at index 22 is not read. ByteBuffer reads big-endian, which is the iBeacon
        // byte order.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        // The two longs are the uuid's most and least significant halves. toString gives the
        // lowercase hyphenated form, hence the case-insensitive compare below.
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
        // Masks the signed short into 0..65535. For example, the bytes 0xFF 0xFE read as -2 and
        // become 65534.
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        // Linear search in which the first beacon matching all three values wins.
        for (BeaconModel beacon : mBeacons) {
            if (uuid.equalsIgnoreCase(beacon.getUuid()) && beacon.getMajor() == major && beacon.getMinor() == minor) {
                return beacon;
            }
        }
        return null;
    }

    /**
     * Runs on mHandler. Removing through the iterator keeps the list walk valid while entries are
     * deleted.
     */
    private final Runnable mExitCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<BeaconListItemModel> i = mDetectedBeacons.iterator(); i.hasNext(); ) {
                BeaconListItemModel item = i.next();
                Long lastSeen = mLastSeen.get(item.getId());
                // A beacon last seen at 100 000 ms is removed by a check at 131 000 ms, since 31
                // 000 > 30 000. A missing timestamp also counts as left.
                if (lastSeen == null || now - lastSeen > EXIT_TIMEOUT_MILLIS) {
                    i.remove();
                    // Dropping the timestamp makes a later sighting a fresh entry, with a new
                    // addBeacon call and a new notification.
                    mLastSeen.remove(item.getId());
                    if (mBeaconListener != null) {
                        mBeaconListener.removeBeacon(item);
                    }
                }
            }
            // Re-posted only while monitoring runs, so once disableMonitoring has cleared the
            // callback the loop ends after this run.
            if (mBeaconManager != null) {
                mHandler.postDelayed(this, EXIT_CHECK_MILLIS);
            }
        }
    };

    private void removeAllBeacons() {
        // Copied before clearing, so the listener hears about every item while the internal list
        // is already empty.
        List<BeaconListItemModel> items = new ArrayList<>(mDetectedBeacons);
        mDetectedBeacons.clear();
        mLastSeen.clear();
        if (mBeaconListener != null) {
            for (BeaconListItemModel item : items) {
                mBeaconListener.removeBeacon(item);
            }
        }
    }

    /**
     * A copy of the beacons nearby, in the order they were found.
     */
    public ArrayList<BeaconListItemModel> getDetectedBeacons() {
        return new ArrayList<>(mDetectedBeacons);
    }

    public void setBeaconListener(FairBeaconListener listener) {
        // Replaces any previous listener.
        mBeaconListener = listener;
    }

    public void removeBeaconListener() {
        mBeaconListener = null;
    }

    // =============================================================================================
    // Notifications
    // =============================================================================================

    public void enableNotifications() {
        mNotificationsEnabled = true;
    }

    /**
     * While a screen shows the beacons itself, entering a region posts no notification.
     */
    public void disableNotifications() {
        mNotificationsEnabled = false;
    }

    private void showBeaconNotification(BeaconListItemModel item) {
        SettingsManager settingsManager = getSettingsManager();
        // Three gates must all pass: the runtime switch, an available settings manager and the
        // "nearby_notification" setting.
        if (!mNotificationsEnabled || settingsManager == null
                || !settingsManager.getNearbyBooleanValue("nearby_notification")) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Channels exist from API 26. Creating one with an existing id keeps the settings the user
        // has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // vibration follows the setting, so the channel itself stays silent
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.near_notification_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // opens the beacon's details through the splash screen, keeping the loaded fair
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra(SplashActivity.KEY_KEEP_CONFIG, true);
        intent.putExtra("fragment", "NearDetailsFragment");
        intent.putExtra("id", item.getId());
        // NEW_TASK is required from the application context. CLEAR_TOP finishes the activities
        // above an existing splash instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Derived from the beacon id, so a beacon's notification replaces its own earlier one. It
        // also serves as the request code, keeping each beacon's PendingIntent separate; with one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the id extra of earlier notifications.
        int notificationId = item.getId().hashCode();
        // A mutability flag is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An empty title falls back to the app name.
        String title = item.getDisplayTitle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_dashboard_nearby)
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title)
                .setContentText(item.getDisplaySubTitle())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, builder.build());

        // The 500 ms vibration is triggered separately after posting and follows the
        // "nearby_vibration" setting.
        if (settingsManager.getNearbyBooleanValue("nearby_vibration")) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
        }
    }

    /**
     * Asks once whether messages nearby should also come while the app runs in the background.
     */
    public void showNearbyDialog(Activity activity) {
        final SettingsManager settingsManager = getSettingsManager();
        if (activity == null || settingsManager == null) {
            return;
        }
        // Stored before the dialog is shown, so the question counts as asked even if the dialog is
        // dismissed without an answer.
        settingsManager.storeBooleanValue("nearby_foreground", true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.near_dialog_title)
                .setMessage(R.string.near_dialog_message)
                .setPositiveButton(R.string.near_enable, (dialog, which) -> {
                    settingsManager.storeBooleanValue("nearby_disable_foreground", true);
                    // Enabling only stores the setting. A running foreground scan keeps its mode.
                    setBackgroundScanning(true);
                })
                .setNegativeButton(R.string.near_enable_later, (dialog, which) -> {
                    settingsManager.storeBooleanValue("nearby_disable_foreground", false);
                    // Declining also moves a running background-mode scan to foreground mode.
                    setBackgroundScanning(false);
                })
                .show();
    }
}

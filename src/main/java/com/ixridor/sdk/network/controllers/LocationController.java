/*
 * Tracks the device's most recent location for other code to read, through one shared instance
 * that is created lazily, replaced or cleared by the static methods. Updates are registered with
 * the platform LocationManager only while the controller is enabled, and are removed again on
 * pause or disable. The anonymous listener stores each new fix in a field that getLastLocation
 * returns, so callers get the most recent fix or null. Call order matters: setEnabled(true) or
 * onResume starts updates, and onPause stops them and drops the cached fix.
 */
package com.ixridor.sdk.network.controllers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ixridor.sdk.network.utils.Log;

/**
 * This class queries device location every 30 minutes.
 * Location permissions have to be added to the manifest.
 */
public class LocationController {
    /**
     * Shared instance; getInstance creates it only when absent, newInstance always overwrites it,
     * and destroyInstance sets it back to null.
     */
    private static LocationController instance;
    private final LocationManager locationManager;

    /**
     * Stays null until the first fix arrives, and is reset to null each time updates are removed.
     */
    private Location lastLocation;
    /**
     * enabled gates onResume; isUpdating keeps the listener from being registered twice and tells
     * onPause whether there is anything to remove.
     */
    boolean enabled = false;
    boolean isUpdating = false;

    /**
     * Only the latest fix is kept; status and provider enable/disable callbacks are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.debugError(location.toString());
            lastLocation = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    LocationController(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    LocationController(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public static void destroyInstance() {
        instance = null;
    }

    /**
     * The context is used only when no instance exists yet; later calls return the existing one
     * whatever context they pass.
     */
    public static LocationController getInstance(Context context) {
        if (instance == null) {
            instance = new LocationController(context);
        }
        return instance;
    }

    public static LocationController newInstance(Context context) {
        instance = new LocationController(context);
        return instance;
    }

    public static LocationController getInstanceOrThrow() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("Location Controller is not initialized");
        }
        return instance;
    }

    /**
     * With enabled false this does nothing, so a host calling onResume cannot start updates that
     * setEnabled has turned off.
     */
    public void onResume() {
        if (!enabled) {
            return;
        }
        if (!isUpdating) {
            Criteria locationCriteria = new Criteria();

            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationCriteria.setAltitudeRequired(false);
            locationCriteria.setBearingRequired(false);
            locationCriteria.setCostAllowed(false);
            locationCriteria.setPowerRequirement(Criteria.POWER_LOW);

            // Passing true limits the choice to enabled providers, so a null result means none is
            // available; isUpdating stays false and the next onResume tries again.
            String providerName = locationManager.getBestProvider(locationCriteria, true);
            if (providerName != null) {
                // 30 * 60 * 1000 = 1,800,000 ms minimum between updates, with a minimum distance
                // of 0 so movement alone does not suppress an update.
                locationManager.requestLocationUpdates(providerName, 30 * 60 * 1000, 0, locationListener);
                isUpdating = true;
            } else {
                Log.e("Error initializing LocationManager provider. Have you added required permissions?");
            }
        }
    }

    public void onPause() {
        if (isUpdating) {
            isUpdating = false;
            locationManager.removeUpdates(locationListener);
            // Clearing the fix keeps an old location from being reported after updates stop.
            lastLocation = null;
        }
    }

    /**
     * The flag is stored first so the onResume call sees the new value; disabling goes through
     * onPause and so also clears the last fix.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onResume();
        } else {
            onPause();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}

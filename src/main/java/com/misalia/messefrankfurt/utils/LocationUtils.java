package com.misalia.messefrankfurt.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Reports the device position from the GPS and network providers to one listener, starting with
 * the last known position. Callers hold the location permission before starting.
 */
public class LocationUtils implements LocationListener
{
    private static final long MIN_TIME_MS = 1000;

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface LocationChangeListener
    {
        /**
         * The location is null while there is none; the heading is the direction of travel in
         * degrees, or null if unknown.
         */
        void onLocationChanged(Location location, Float heading);
    }

    private LocationManager locationManager;
    private LocationChangeListener listener;
    private Location lastLocation;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LocationUtils(Context context, LocationChangeListener listener)
    {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * True if the device has a GPS or network location provider, enabled or not.
     */
    public static boolean isLocationProviderAvailable(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
        {
            List<String> providers = manager.getAllProviders();
            for (String provider : PROVIDERS)
            {
                if (providers.contains(provider))
                    return true;
            }
        }
        return false;
    }

    public boolean isAnyProviderEnabled()
    {
        if (locationManager != null)
        {
            for (String provider : PROVIDERS)
            {
                if (locationManager.isProviderEnabled(provider))
                    return true;
            }
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates()
    {
        if (locationManager == null)
            return;

        List<String> providers = locationManager.getAllProviders();
        for (String provider : PROVIDERS)
        {
            if (providers.contains(provider))
            {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this);
                Location location = locationManager.getLastKnownLocation(provider);
                if (isBetter(location))
                    lastLocation = location;
            }
        }
        // Posted, so that the caller has finished starting when the first report arrives.
        handler.post(this::notifyListener);
    }

    public void stopLocationUpdates()
    {
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (isBetter(location))
            lastLocation = location;
        notifyListener();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        notifyListener();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        notifyListener();
    }

    /**
     * The newest fix wins, whichever provider it comes from.
     */
    private boolean isBetter(Location location)
    {
        return location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime());
    }

    private void notifyListener()
    {
        Float heading = lastLocation != null && lastLocation.hasBearing() ? lastLocation.getBearing() : null;
        listener.onLocationChanged(lastLocation, heading);
    }
}

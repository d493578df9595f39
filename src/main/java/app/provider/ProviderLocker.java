/*
 * Requests platform location updates from each named provider with one shared time and distance
 * threshold, and forwards every fix to the callback if there is one. This object is the listener
 * for all providers, so the single removeUpdates call in stop cancels them all; start and stop
 * should be paired.
 */
package app.provider;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/* Location updates from platform providers; a null callback only keeps them registered. */
public class ProviderLocker implements LocationSource, LocationListener {

    private final Callback callback;
    private final LocationManager locationManager;
    private final long minTime;
    private final float minDistance;
    /**
     * An empty list makes start register nothing.
     */
    private final String[] providers;

    public ProviderLocker(Callback callback, LocationManager locationManager,
            long minTime, float minDistance, String... providers) {
        this.callback = callback;
        this.locationManager = locationManager;
        this.minTime = minTime;
        this.minDistance = minDistance;
        this.providers = providers;
    }

    @Override
    public void start() {
        // Each provider is registered separately with the same listener, so fixes from several
        // providers interleave in order of arrival.
        for (String provider : providers)
            locationManager.requestLocationUpdates(provider, minTime,
                    minDistance, this);
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callback != null)
            callback.onLocation(location);
    }

    /* Abstract before API 30, called by the platform there. */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

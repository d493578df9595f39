/*
 * Delivers fused-provider locations to a LocationSource callback. start sends one high-accuracy
 * request that uses the constructor's interval and minimum displacement, with results dispatched
 * on the main looper, and stop removes it. This object is both the request's callback and the key
 * for removal, so start and stop must be called on the same instance.
 */
package app.provider;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

public class FusedLocationSource extends LocationCallback implements LocationSource {

    private final Callback callback;
    private final FusedLocationProviderClient client;
    private final long minTime;
    private final float minDistance;

    public FusedLocationSource(Callback callback,
            FusedLocationProviderClient client, long minTime, float minDistance) {
        this.callback = callback;
        this.client = client;
        this.minTime = minTime;
        this.minDistance = minDistance;
    }

    @Override
    public void start() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(minTime)
                .setSmallestDisplacement(minDistance);
        client.requestLocationUpdates(request, this, Looper.getMainLooper());
    }

    @Override
    public void stop() {
        client.removeLocationUpdates(this);
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // A result may batch several locations; each is forwarded in order.
        for (Location location : result.getLocations())
            callback.onLocation(location);
    }
}

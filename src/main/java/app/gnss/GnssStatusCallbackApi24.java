/*
 * Adapts the location manager's GnssStatus callback and NMEA listener to GnssCallback. start
 * registers this object for both and stop removes both, so the two calls must be paired. Satellite
 * status becomes total and used counts, first fix and engine stop pass through, and each NMEA
 * message's timestamp becomes a time update.
 */
package app.gnss;

import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

public class GnssStatusCallbackApi24 extends GnssStatus.Callback
        implements GnssSource, OnNmeaMessageListener {

    private final GnssCallback callback;
    private final LocationManager locationManager;

    public GnssStatusCallbackApi24(GnssCallback callback,
            LocationManager locationManager) {
        this.callback = callback;
        this.locationManager = locationManager;
    }

    @Override
    public void start() {
        locationManager.registerGnssStatusCallback(this);
        locationManager.addNmeaListener(this);
    }

    @Override
    public void stop() {
        locationManager.unregisterGnssStatusCallback(this);
        locationManager.removeNmeaListener(this);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        // Counts the satellites with usedInFix; for example, 12 visible with 7 in the fix reports
        // (12, 7).
        int used = 0;
        for (int i = 0; i < status.getSatelliteCount(); ++i)
            if (status.usedInFix(i))
                ++used;
        callback.onSatelliteCount(status.getSatelliteCount(), used);
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        callback.onFirstFix();
    }

    @Override
    public void onStopped() {
        callback.onSignalLost();
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        callback.onTimeUpdate(timestamp);
    }
}

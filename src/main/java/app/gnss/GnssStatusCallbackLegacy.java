/*
 * Adapts the older GpsStatus listener and NMEA listener to GnssCallback. start adds both listeners
 * and stop removes them. Status events are mapped case by case, and each NMEA sentence's timestamp
 * is passed on as a time update.
 */
package app.gnss;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

public class GnssStatusCallbackLegacy implements GnssSource, GpsStatus.Listener,
        GpsStatus.NmeaListener {

    private final GnssCallback callback;
    private final LocationManager locationManager;

    public GnssStatusCallbackLegacy(GnssCallback callback,
            LocationManager locationManager) {
        this.callback = callback;
        this.locationManager = locationManager;
    }

    @Override
    public void start() {
        locationManager.addGpsStatusListener(this);
        locationManager.addNmeaListener(this);
    }

    @Override
    public void stop() {
        locationManager.removeGpsStatusListener(this);
        locationManager.removeNmeaListener(this);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Other events, such as the engine starting, fall through with no callback.
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                callback.onFirstFix();
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                callback.onSignalLost();
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                int count = 0;
                int used = 0;
                // Passing null makes the manager allocate a new GpsStatus. Its satellites are only
                // iterable, so they are counted one by one; for example, 9 satellites with 5 in
                // the fix report (9, 5).
                for (GpsSatellite satellite : locationManager.getGpsStatus(null)
                        .getSatellites()) {
                    ++count;
                    if (satellite.usedInFix())
                        ++used;
                }
                callback.onSatelliteCount(count, used);
                break;
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // Only the timestamp is forwarded to the callback.
        callback.onTimeUpdate(timestamp);
    }
}

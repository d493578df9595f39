/*
 * Collects location fixes and GNSS satellite status from the Android location services and passes
 * them on to registered LocationListener objects. start() brings up a NetworkMonitor and then
 * startGps(), which picks a GNSS status source and either a fused or a provider-based location
 * source according to Settings; stop() tears them down in reverse order. When the NetworkMonitor
 * reports aiding data ready, listeners are told and, if running, every source is torn down and
 * rebuilt. One ReentrantLock, shared with the inner GNSS callback, serialises listener adds and
 * removes with every notification loop. AGPS refreshes are sent as GPS provider extra commands,
 * and the time of the last success is kept in Settings.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.audio.AgpsSupport;
import app.fused.ProviderUtil;
import app.gnss.GnssSource;
import app.gnss.GnssStatusCallbackApi24;
import app.gnss.GnssStatusCallbackFused;
import app.gnss.GnssStatusCallbackLegacy;
import app.provider.FusedLocationSource;
import app.provider.LocationSource;
import app.provider.NetworkMonitor;
import app.provider.ProviderLocker;
import app.ui.Settings;

import com.ubiris.twdcompass.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocationMonitor {

    /* Location listener. */
    public interface LocationListener {
        void onAidingReady();
        void onFirstFix();
        void onSignalLost();
        void onSatelliteCount(int total, int used);
        void onTimeUpdate(long timestamp);
        void onLocation(Location location);
    }

    /* GNSS state listener. */
    private class GnssStateListener implements GnssSource.GnssCallback {

        /**
         * Set once the first-fix notice has gone out; a new GnssStateListener is built on every
         * startGps, so each restart can fire onFirstFix again.
         */
        private boolean ready = false;
        /**
         * Last reported counts, used to drop repeated reports; both start at 0, so a first report
         * of 0 total and 0 used sends only the first-fix notice.
         */
        private int usedCount;
        private int satelliteCount;

        @Override
        public void onSatelliteCount(int total, int used) {
            // Any satellite report counts as a first fix, so listeners see onFirstFix before their
            // first onSatelliteCount from this instance.
            ensureReady();
            // Example: after (12, 7), a second (12, 7) returns here, while (12, 8) is forwarded
            // and cached.
            if (used == usedCount && total == satelliteCount)
                return;
            usedCount = used;
            satelliteCount = total;
            lock.lock();
            try {
                for (LocationListener listener : listeners)
                    listener.onSatelliteCount(total, used);
            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public void onSignalLost() {
            // Signal loss is forwarded as is and does not clear ready, so a later report produces
            // no second onFirstFix.
            lock.lock();
            try {
                for (LocationListener listener : listeners)
                    listener.onSignalLost();
            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public void onTimeUpdate(long timestamp) {
            ensureReady();
            lock.lock();
            try {
                for (LocationListener listener : listeners)
                    listener.onTimeUpdate(timestamp);
            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public void onFirstFix() {
            lock.lock();
            try {
                // ready is read and set under the lock, so concurrent callbacks deliver onFirstFix
                // only once per GnssStateListener instance.
                if (!ready) {
                    for (LocationListener listener : listeners)
                        listener.onFirstFix();
                    ready = true;
                }
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Locks and then calls onFirstFix, which locks again on the same thread; this nesting only
         * works because the lock is reentrant.
         */
        private void ensureReady() {
            lock.lock();
            try {
                if (!ready)
                    onFirstFix();
            }
            finally {
                lock.unlock();
            }
        }
    }

    /* Context. */
    protected Context context;

    /* Location manager. */
    private LocationManager locationManager;

    /* Location listeners. */
    private List<LocationListener> listeners;

    /* GNSS source. */
    private GnssSource gnssProvider;

    /* GNSS locker. */
    private LocationSource gnssLocker;

    /* Location updates source. */
    private LocationSource locationSource;

    /* State notifications. */
    private GnssStateListener gnssCallback;

    /* Network state monitor. */
    private NetworkMonitor stateMonitor;

    /* State monitor listener. */
    private NetworkMonitor.MonitorListener aidingCallback;

    /* State. */
    private boolean started = false;
    /**
     * Guards the listeners list for adds, removes and every notification loop, including those in
     * GnssStateListener; it must stay reentrant because ensureReady holds it while calling
     * onFirstFix.
     */
    private Lock lock;

    /* Constructor. */
    public LocationMonitor(Context context) {
        listeners = new ArrayList<>();
        lock = new ReentrantLock();
        // Bound before the NetworkMonitor is created so the monitor is handed a callback that
        // reaches onAidingReady.
        aidingCallback = this::onAidingReady;
        this.context = context;
        locationManager = (LocationManager)context.getSystemService(
                Context.LOCATION_SERVICE);
        // Only constructed here; start() and stop() run it, while startGps and stopGps leave it
        // alone, so GNSS restarts keep it running.
        stateMonitor = new NetworkMonitor(context, aidingCallback);
    }

    /**
     * Notify location.
     *
     * @param location  location message
     */
    private void notifyLocation(Location location) {
        // Serves as the fix callback for every location source built in startGps; fixes reach
        // listeners in the order they were added.
        lock.lock();
        try {
            for (LocationListener listener : listeners)
                listener.onLocation(location);
        }
        finally {
            lock.unlock();
        }
    }

    /* Check whether device is an emulator. */
    private static boolean isEmulator() {
        // Matches the fingerprint prefixes and model substrings below; startGps uses the result to
        // choose the fused GNSS status source.
        return Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86");
    }

    /* Aiding state changed. */
    private void onAidingReady() {
        // Listeners are notified under the lock, and the lock is released before any restart runs.
        lock.lock();
        try {
            for (LocationListener listener : listeners)
                listener.onAidingReady();
        }
        finally {
            lock.unlock();
        }
        // While running, sources are torn down and rebuilt so the AGPS check and provider choice
        // in startGps run again; when stopped there is nothing to rebuild.
        if (started) {
            /* Restart location services. */
            stopGps();
            startGps();
        }
    }

    /**
     * Send extra command to GPS provider.
     *
     * @param command  command ID
     * @return true on success, false otherwise
     */
    private boolean sendGpsCommand(String command) {
        // Sends the command to the GPS provider with no extras; a false return and any exception
        // both end in false, each with its own log line, so callers only branch on the boolean.
        try {
            boolean success = locationManager.sendExtraCommand(
                    LocationManager.GPS_PROVIDER, command, null);
            if (!success)
                Log.w("Location", "Unsupported extra command: " + command);
            return success;
        }
        catch (Exception e) {
            Log.e("Location", "Failed to send extra command: " + command, e);
        }
        return false;
    }

    /* Start location services. */
    private void startGps() {
        // Without fine location permission nothing is registered here.
        int permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED)
            return;
        if (isGpsEnabled()) {
            // An AGPS refresh is considered only when it is supported and an auto-update interval
            // above 0 is set.
            if (AgpsSupport.isSupported(context)) {
                long agpsUpdate = Settings.getAgpsAutoUpdate(context);
                if (agpsUpdate > 0) {
                    long timestamp = System.currentTimeMillis();
                    // Example: with an interval of 3600000 ms and a stored timestamp of 1000, a
                    // refresh fires once the clock passes 3601000; the stored time only moves on
                    // success in injectAgpsUpdate, so a failed refresh is tried again on the next
                    // start.
                    if (timestamp > Settings.getAgpsTimestamp(context) +
                            agpsUpdate) {
                        Log.w("Location", "Triggering AGPS data update.");
                        injectAgpsUpdate();
                    }
                }
            }
            Log.w("Location", "Registering GNSS status...");
            // A fresh state listener per start resets its ready flag and cached satellite counts.
            gnssCallback = new GnssStateListener();
            // Emulators get the fused status callback; otherwise API 24 and later get
            // GnssStatusCallbackApi24 and older versions the legacy one, both reading from the
            // LocationManager.
            gnssProvider = isEmulator()
                    ? new GnssStatusCallbackFused(gnssCallback)
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? new GnssStatusCallbackApi24(gnssCallback,
                    locationManager)
                    : new GnssStatusCallbackLegacy(gnssCallback,
                    locationManager));
            gnssProvider.start();
        }
        // These settings are read even when GNSS is off, since network or fused updates may still
        // be registered below.
        long minTime = Settings.getGpsMinTime(context);
        float minDistance = Settings.getGpsMinDistance(context);
        String type = Settings.getLocationStrategy(context);
        // The fused strategy delivers fixes from the fused client and, when GNSS is enabled, also
        // holds the GPS provider through a ProviderLocker with a null listener.
        if (LocationManager.FUSED_PROVIDER.equals(type)) {
            Log.w("Location", "Registering fused location updates...");
            locationSource = new FusedLocationSource(this::notifyLocation,
                    ProviderUtil.getFusedClient(context), minTime,
                    minDistance);
            locationSource.start();
            // With GNSS disabled only the fused source runs and gnssLocker is not created.
            if (!isGpsEnabled())
                return;
            /* Keep the GNSS provider registered, without a listener. */
            Log.w("Location", "Registering GNSS locker...");
            gnssLocker = new ProviderLocker(null,
                    locationManager, minTime, minDistance,
                    LocationManager.GPS_PROVIDER);
            gnssLocker.start();
        }
        else {
            // Every strategy other than fused lands here. Example: "best" with both providers
            // enabled gives [network, gps]; any other value with GPS on gives [gps] only.
            List<String> providers = new ArrayList<>();
            if (isNetworkEnabled() &&
                    "best".equals(type)) {
                Log.w("Location", "Registering network location updates...");
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            if (isGpsEnabled()) {
                Log.w("Location", "Registering GNSS location updates...");
                providers.add(LocationManager.GPS_PROVIDER);
            }
            // With no enabled provider nothing is registered and locationSource stays null.
            if (providers.size() <= 0)
                return;
            // One ProviderLocker takes all chosen providers and feeds notifyLocation.
            locationSource = new ProviderLocker(this::notifyLocation,
                    locationManager, minTime, minDistance,
                    providers.toArray(new String[0]));
            locationSource.start();
        }
    }

    /* Stop location services. */
    private void stopGps() {
        int permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED)
            return;
        // Each source is stopped and its field cleared, so a repeated stop does nothing and
        // startGps builds every source from scratch.
        if (gnssProvider != null) {
            Log.w("Location", "Unregistering GNSS status...");
            gnssProvider.stop();
            gnssProvider = null;
        }
        if (gnssLocker != null) {
            Log.w("Location", "Unregistering GNSS locker...");
            gnssLocker.stop();
            gnssLocker = null;
        }
        if (locationSource != null) {
            Log.w("Location", "Unregistering location updates...");
            locationSource.stop();
            locationSource = null;
        }
    }

    /**
     * Device has at least one location provider enabled.
     *
     * @return true, if at least one of a provider enabled, false otherwise
     */
    public boolean isLocationEnabled() {
        // True when either the GPS or the network provider is enabled; the fused provider is not
        // consulted.
        return isGpsEnabled() || isNetworkEnabled();
    }

    /**
     * GNSS location provider is enabled.
     *
     * @return true, if provider enabled, false otherwise
     */
    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER);
    }

    /**
     * Network location provider is enabled.
     *
     * @return true, if provider enabled, false otherwise
     */
    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Add location listener.
     *
     * @param listener  location listener
     */
    public void addListener(LocationListener listener) {
        lock.lock();
        try {
            listeners.add(listener);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Reset AGPS data.
     */
    public void resetAgps() {
        // The toast only reports whether the delete command was accepted.
        int messageId = sendGpsCommand("delete_aiding_data")
                ? R.string.agps_reset
                : R.string.agps_reset_failed;
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Restart location updates.
     */
    public void restart() {
        // Rebuilds the sources without touching started or the network monitor.
        stopGps();
        startGps();
    }

    /**
     * Start location updates.
     */
    public void start() {
        // Repeated calls are ignored until stop; the network monitor starts before the GNSS
        // sources, and started is set last.
        if (started)
            return;
        stateMonitor.start();
        startGps();
        started = true;
    }

    /**
     * Stop location updates.
     */
    public void stop() {
        if (!started)
            return;
        // Teardown runs in reverse of start: location sources first, then the network monitor.
        stopGps();
        stateMonitor.stop();
        started = false;
    }

    /**
     * Remove location listener.
     *
     * @param listener  location listener
     */
    public void removeListener(LocationListener listener) {
        lock.lock();
        try {
            // Removes the first matching entry only, so a listener added twice must be removed
            // twice.
            listeners.remove(listener);
        }
        finally {
            lock.unlock();
        }
    }

    /* Update AGPS data by forcing time or XTRA injection. */
    public void injectAgpsUpdate() {
        // Time injection is tried first and XTRA injection only if it fails; the timestamp saved
        // on success is what startGps compares against the auto-update interval.
        boolean success = sendGpsCommand("force_time_injection");
        if (!success)
            success = sendGpsCommand("force_xtra_injection");
        if (success) {
            Toast.makeText(context, R.string.agps_updated, Toast.LENGTH_SHORT)
                    .show();
            Settings.setAgpsTimestamp(context, System.currentTimeMillis());
        }
        else
            Toast.makeText(context, R.string.agps_update_failed,
                    Toast.LENGTH_SHORT).show();
    }
}

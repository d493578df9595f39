/*
 * Checks the location monitor on Robolectric's location manager. Each test grants fine location
 * and enables the GPS and network providers, then starts a monitor with one recording listener. It
 * simulates fixes, satellite status, NMEA sentences, network changes and preference changes. The
 * recorded events and the registered location listeners show what the monitor did. Preferences are
 * written before start or restart, because the monitor is expected to read them then.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.ubiris.twdcompass.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {

    /**
     * Each listener callback appends one string, so a test can compare the whole sequence at once.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private ShadowLocationManager locations;

    /**
     * Turns each callback into a short string; a fix is recorded only by its latitude.
     */
    private final LocationMonitor.LocationListener recorder = new LocationMonitor.LocationListener() {
        public void onAidingReady() { events.add("aiding"); }
        public void onFirstFix() { events.add("first"); }
        public void onSignalLost() { events.add("lost"); }
        public void onSatelliteCount(int total, int used) { events.add("sat " + total + "/" + used); }
        public void onTimeUpdate(long timestamp) { events.add("time " + timestamp); }
        public void onLocation(Location location) { events.add("fix " + location.getLatitude()); }
    };

    /**
     * Runs before each test, so every test starts with permission granted and both providers
     * enabled unless it changes them.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a monitor on the application, adds the recorder before starting so no early event is
     * missed, and starts it.
     */
    private LocationMonitor started() {
        LocationMonitor monitor = new LocationMonitor(app);
        monitor.addListener(recorder);
        monitor.start();
        return monitor;
    }

    /**
     * Builds a GNSS status with one GPS satellite per flag, numbered from 1, that flag marking
     * whether the satellite is used in the fix; every other field is fixed.
     */
    private static GnssStatus status(boolean... used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < used.length; ++i)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90,
                    true, true, used[i], false, 0, false, 0);
        return builder.build();
    }

    /**
     * Long values are stored as longs and anything else is cast to a string; commit writes
     * synchronously, so the monitor sees the value at once.
     */
    private void setPref(int key, Object value) {
        if (value instanceof Long)
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong(app.getString(key), (Long)value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(key), (String)value).commit();
    }

    @Test
    public void fixesAndSatelliteStatusReachListeners() {
        LocationMonitor monitor = started();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        // Trace: the fix is recorded and then reported as the first fix; three satellites with two
        // used give "sat 3/2". The NMEA timestamp 1234 gives "time 1234", and stopping the status
        // gives "lost".
        locations.simulateLocation(fix);
        locations.simulateGnssStatus(status(true, false, true));
        locations.simulateNmeaMessage("$GPGGA,", 1234L);
        locations.simulateGnssStatusStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("fix 25.03", "first", "sat 3/2", "time 1234", "lost"), events);
        // None of these events shows a toast.
        assertEquals(0, ShadowToast.shownToastCount());

        monitor.stop();
        // Stopping removes every location listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A fix sent after stop adds nothing, so the count stays at the five events above.
        assertEquals(5, events.size());
    }

    @Test
    public void networkChangeTriggersAidingAndRestart() {
        LocationMonitor monitor = started();
        Object before = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
        // A connectivity change while a network is active reports aiding once and restarts GPS
        // updates.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("aiding"), events);
        List<?> after = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
        assertEquals(1, after.size());
        // The GPS listener was replaced, not added again: one registration, and a different object
        // from before.
        assertNotSame(before, after.get(0));

        // No network: nothing to fetch aiding data with.
        ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network, the broadcast adds no aiding event, so the count stays at one.
        assertEquals(1, events.size());
        monitor.stop();
    }

    @Test
    public void withoutPermissionNothingIsRegistered() {
        // Permission is denied after setUp granted it, so it applies when the monitor starts.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        started();
        locations.simulateGnssStatus(status(true));
        shadowOf(Looper.getMainLooper()).idle();
        // The monitor registers for no provider, and even a simulated satellite status reaches no
        // callback.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void strategyPicksProviders() {
        // Without Play services the default strategy is "best": network and GNSS.
        LocationMonitor monitor = started();
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // With the strategy preference set to gps, a restart drops the network provider and keeps
        // one GPS listener.
        setPref(R.string.location_strategy_pref, "gps");
        monitor.restart();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void gnssDisabledUsesNetworkOnly() {
        // With GPS disabled, the monitor still starts but registers only for network updates.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        started();
        locations.simulateGnssStatus(status(true));
        shadowOf(Looper.getMainLooper()).idle();
        // No satellite callback arrives, since there is no GPS registration.
        assertTrue(events.isEmpty());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void agpsAutoUpdateRunsOnlyWhenDue() {
        // The update interval is stored as the string 3600000 ms, and the last update time as a
        // long.
        setPref(R.string.agps_auto_update_pref, "3600000");
        setPref(R.string.agps_timestamp_pref, System.currentTimeMillis());
        LocationMonitor monitor = started();
        // The last update was just now, so no update is due and no toast appears.
        assertEquals(0, ShadowToast.shownToastCount());

        // Trace: now minus 3600001 ms is one millisecond past the 3600000 ms interval, so the
        // restart runs the update.
        setPref(R.string.agps_timestamp_pref, System.currentTimeMillis() - 3600001L);
        monitor.restart();
        // Robolectric's GPS provider accepts the command: the update is stored, not repeated.
        assertEquals(app.getString(R.string.agps_updated), ShadowToast.getTextOfLatestToast());
        monitor.restart();
        // The second restart finds the freshly stored time, so the toast count stays at one.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

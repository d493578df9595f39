package app.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import com.ubiris.twdcompass.R;

/**
 * Shows the received location with a marker and circle, updated from local broadcasts.
 */
public class MapFragment extends m2.h_2 implements m2.e_2 {

    private m2.c_2 map;
    private s0.a_2 broadcastManager;

    // Data
    private Location location;
    private o2.c_2 circle;
    private o2.e_2 marker;

    // View
    private int padding;

    public static MapFragment newInstance(Location location) {
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        MapFragment f = new MapFragment();
        app.compat.K1(args);
        return f;
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These action strings must match the ones registered in Y0.
            if ("org.evvirel.BROADCAST_LOCATION_RECEIVED".equals(action)) {
                setLocation((Location) intent.getParcelableExtra("org.evvirel.EXTRA_LOCATION"));
            } else if ("org.evvirel.BROADCAST_ADJUST_MAP_PADDING".equals(action)) {
                // A padding broadcast that arrives before the map exists is dropped. Padding
                // defaults to 0 if the extra is missing.
                if (map != null) {
                    padding = intent.getIntExtra("org.evvirel.EXTRA_PADDING", 0);
                    map.g(0, 0, 0, padding);
                    updateMap();
                }
            }
        }
    };

    private void setLocation(Location location) {
        this.location = location;
        updateMap();
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);
        location = (Location) z().getParcelable("location");
    }

    @Override
    public void Y0() {
        super.Y0();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.evvirel.BROADCAST_LOCATION_RECEIVED");
        intentFilter.addAction("org.evvirel.BROADCAST_ADJUST_MAP_PADDING");
        // Registered here and removed in Z0. The two must stay paired.
        broadcastManager.c(locationReceiver, intentFilter);
    }

    @Override
    public void Z0() {
        super.Z0();
        broadcastManager.e(locationReceiver);
    }

    private void updateMap() {
        // Both map and location can arrive in either order. Whichever comes last triggers the
        // first draw.
        if (map == null || location == null) {
            return;
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Create marker and circle if needed
        if (marker == null) {
            circle = map.a(new o2.d_2()
                    .k(latLng)
                    .v(location.getAccuracy())
                    .l(Color.argb(64, 128, 128, 255))
                    .x(2.0f)
                    .w(Color.argb(128, 128, 128, 255)));
            // The zoom is 16 − log2(circle.a() / 500), capped at 16 and truncated. For example,
            // 2000 gives 14, 1500 gives 14, and 500 or less gives 16.
            int zoom = Math.min(16, (int) (16.0 - Math.log(circle.a() / 500.0) / Math.log(2.0)));
            marker = map.b(new o2.f_2()
                    .z(latLng)
                    .k(0.5f, 0.5f)
                    .v(o2.b_2.a(R.drawable.ic_current_location_blue_18dp)));
            // Move the camera to the current location
            Log.d("MapFragment", "Moving map with zoom level: " + zoom);
            m2.a_2 update = m2.b_2.b(latLng, zoom);
            map.e(update);
        } else {
            // Just update the circle and the marker
            circle.b(latLng);
            circle.c(location.getAccuracy());

            marker.a(latLng);
            m2.a_2 update = m2.b_2.a(latLng);
            map.c(update);
        }
    }

    @Override
    public void h(m2.c_2 map) {
        // If B() is null the map is not stored, so updateMap keeps returning early.
        if (B() == null) {
            return;
        }
        this.map = map;
        // Set the map type
        map.f(3);
        this.map.d().b(true);
        this.map.d().a(false);
        this.map.g(0, 0, 0, padding);
        updateMap();
    }

    @Override
    public void y0(Context context) {
        super.y0(context);
        // Y0 and Z0 dereference broadcastManager, so it must be set before they run.
        broadcastManager = s0.a_2.b(context);
        a2(this);
    }
}

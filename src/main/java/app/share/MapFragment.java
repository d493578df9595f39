/*
 * Shows a terrain map with a marker and an accuracy circle at a location, starting from the
 * "location" argument and following later locations sent by local broadcast. onAttach gets the
 * LocalBroadcastManager and requests the map; onResume and onPause add and remove the receiver.
 * updateMap draws only once both the map and a location exist, so whichever of onMapReady or a
 * location broadcast comes last does the drawing. The first drawing creates the circle and marker
 * and jumps the camera; later drawings move them and animate the camera.
 */
package app.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.ubiris.twdcompass.R;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs with a non-null context.
     */
    private GoogleMap map;
    private LocalBroadcastManager broadcastManager;

    // Data
    private Location location;
    /**
     * The circle and marker are created together, so updateMap tests only marker to decide whether
     * both exist.
     */
    private Circle circle;
    private Marker marker;

    // View
    private int padding;

    public static MapFragment newInstance(Location location) {
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        MapFragment f = new MapFragment();
        f.setArguments(args);
        return f;
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These action strings must match the ones registered in onResume.
            if ("org.evvirel.BROADCAST_LOCATION_RECEIVED".equals(action)) {
                // A missing extra sets location to null, and updateMap then returns early, leaving
                // any existing marker where it was.
                setLocation(intent.getParcelableExtra("org.evvirel.EXTRA_LOCATION"));
            } else if ("org.evvirel.BROADCAST_ADJUST_MAP_PADDING".equals(action)) {
                if (map != null) {
                    // A padding broadcast that arrives before the map is ready is ignored, not
                    // stored.
                    padding = intent.getIntExtra("org.evvirel.EXTRA_PADDING", 0);
                    map.setPadding(0, 0, 0, padding);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case nothing is drawn until a location broadcast arrives.
        location = getArguments().getParcelable("location");
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.evvirel.BROADCAST_LOCATION_RECEIVED");
        intentFilter.addAction("org.evvirel.BROADCAST_ADJUST_MAP_PADDING");
        // Registered here and removed in onPause. The two must stay paired.
        broadcastManager.registerReceiver(locationReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(locationReceiver);
    }

    private void updateMap() {
        if (map == null || location == null) {
            return;
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Create marker and circle if needed
        if (marker == null) {
            // The circle radius is the location's accuracy, in metres.
            circle = map.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(location.getAccuracy())
                    .fillColor(Color.argb(64, 128, 128, 255))
                    .strokeWidth(2.0f)
                    .strokeColor(Color.argb(128, 128, 128, 255)));
            // The zoom is 16 − log2(circle.getRadius() / 500), capped at 16 and truncated. For example,
            // 2000 gives 14, 1500 gives 14, and 500 or less gives 16.
            int zoom = Math.min(16, (int) (16.0 - Math.log(circle.getRadius() / 500.0) / Math.log(2.0)));
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location_blue_18dp)));
            // Move the camera to the current location
            Log.d("MapFragment", "Moving map with zoom level: " + zoom);
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            map.moveCamera(update);
        } else {
            // Just update the circle and the marker
            circle.setCenter(latLng);
            // The radius follows the new accuracy, but the zoom is not recomputed after the first
            // drawing.
            circle.setRadius(location.getAccuracy());

            marker.setPosition(latLng);
            CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
            // Only the centre changes, so the user's current zoom is kept while the camera
            // animates.
            map.animateCamera(update);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // If getContext() is null the map is not stored, so updateMap keeps returning early.
        if (getContext() == null) {
            return;
        }
        this.map = map;
        // Set the map type
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        // Reapplies the stored bottom padding, so a padding set before a map change is not lost.
        this.map.setPadding(0, 0, 0, padding);
        updateMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onResume and onPause dereference broadcastManager, so it must be set before they run.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // Requests the map here so onMapReady runs asynchronously later and stores it for
        // updateMap.
        getMapAsync(this);
    }
}

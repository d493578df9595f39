package app.audio;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Sends waypoints to OruxMaps through its public intent.
 */
public class WaypointHelper {

    private static final String ACTION_ORUXMAPS = "com.oruxmaps.VIEW_MAP_ONLINE";

    /**
     * True when OruxMaps is installed and takes the waypoint intent.
     */
    public static boolean hasWaypointApp(Context context) {
        return !context.getPackageManager().queryIntentActivities(new Intent(ACTION_ORUXMAPS), 0).isEmpty();
    }

    /**
     * Adds the WGS84 location as an OruxMaps waypoint named by its coordinates.
     */
    public static void addWaypoint(Context context, Location location) {
        Intent intent = new Intent(ACTION_ORUXMAPS);
        intent.putExtra("targetLat", new double[]{location.getLatitude()});
        intent.putExtra("targetLon", new double[]{location.getLongitude()});
        intent.putExtra("targetName", new String[]{LocaleHelper.formatLatLon(location)});
        context.startActivity(intent);
    }
}

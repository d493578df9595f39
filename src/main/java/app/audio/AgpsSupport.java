package app.audio;

import android.content.Context;
import android.location.LocationManager;

public final class AgpsSupport {

    /* Device has a GPS provider to send the AGPS extra commands to. */
    public static boolean isSupported(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(
                Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.getAllProviders()
                .contains(LocationManager.GPS_PROVIDER);
    }
}

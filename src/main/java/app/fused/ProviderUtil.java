/*
 * Returns the Play services fused location client for a context, the client type that
 * FusedLocationSource takes in its constructor.
 */
package app.fused;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public final class ProviderUtil {

    public static FusedLocationProviderClient getFusedClient(Context context) {
        return LocationServices.getFusedLocationProviderClient(context);
    }
}

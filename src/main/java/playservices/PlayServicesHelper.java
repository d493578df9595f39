/*
 * Singleton wrapper over GoogleApiAvailability. checkAvailability passes the context through and
 * returns the status code unchanged, so callers compare it with ConnectionResult values
 * themselves.
 */
package playservices;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public final class PlayServicesHelper {

    private static final PlayServicesHelper instance = new PlayServicesHelper();

    public static PlayServicesHelper getInstance() {
        return instance;
    }

    /* 0 (ConnectionResult.SUCCESS) when Google Play services are available, else the status. */
    public int checkAvailability(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}

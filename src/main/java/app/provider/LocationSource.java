/*
 * A producer of locations with start and stop, which passes each one to a Callback.
 */
package app.provider;

import android.location.Location;

public interface LocationSource {

    /* Receives each location. */
    interface Callback {
        void onLocation(Location location);
    }

    void start();

    void stop();
}

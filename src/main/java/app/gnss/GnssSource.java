/*
 * A source of satellite status with start and stop, which reports counts, first fix, signal loss
 * and times to a GnssCallback.
 */
package app.gnss;

public interface GnssSource {

    /* GNSS state callback. */
    interface GnssCallback {
        void onSatelliteCount(int total, int used);
        void onSignalLost();
        void onTimeUpdate(long timestamp);
        void onFirstFix();
    }

    void start();

    void stop();
}

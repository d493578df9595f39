/*
 * Stores one immutable latitude-longitude pair in degrees, built by the parser from a KML lon,lat
 * tuple.
 */
package app.county.data;

public class KmlPoint {
    private final double latitude;
    private final double longitude;

    public KmlPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

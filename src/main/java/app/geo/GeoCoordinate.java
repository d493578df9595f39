/*
 * Mutable latitude and longitude pair in public double fields, set by the constructor.
 */
package app.geo;

public class GeoCoordinate {

    public double latitude;
    public double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

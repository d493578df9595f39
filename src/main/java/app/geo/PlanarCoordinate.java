/*
 * Mutable easting and northing pair held in public double fields.
 */
package app.geo;

public class PlanarCoordinate {

    public double easting;
    public double northing;

    public PlanarCoordinate(double easting, double northing) {
        this.easting = easting;
        this.northing = northing;
    }
}

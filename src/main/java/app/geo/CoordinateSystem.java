/*
 * Ties each of the four coordinate systems to a fixed Datum given at construction.
 */
package app.geo;

public enum CoordinateSystem {

    WGS84_GEO(Datum.WGS84),
    TWD67_GEO(Datum.TWD67),
    TWD97_TM2(Datum.TWD97),
    TWD67_TM2(Datum.TWD67);

    private Datum datum;

    CoordinateSystem(Datum datum) {
        this.datum = datum;
    }

}

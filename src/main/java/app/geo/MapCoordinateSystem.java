/*
 * Five map coordinate choices as plain enum constants with no data.
 */
package app.geo;

public enum MapCoordinateSystem {
    WGS84_GEO,
    TWD67_GEO,
    TWD97_TM2,
    TWD67_TM2,
    GMAP_URL
}

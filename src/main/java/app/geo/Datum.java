/*
 * Three datum constants, which CoordinateSystem uses to tag each of its systems.
 */
package app.geo;

public enum Datum {
    WGS84,
    TWD97,
    TWD67
}

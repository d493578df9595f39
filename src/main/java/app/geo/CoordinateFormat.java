/*
 * Seven named coordinate formats as plain enum constants with no attached data.
 */
package app.geo;

public enum CoordinateFormat {
    WGS84GEO,
    TWD67GEO,
    TWD97TM2,
    TWD67TM2,
    TWD97RADIO,
    TWD67RADIO,
    TAIPOWER,
}

package app.geo;

/**
 * Ways to render a coordinate's angles; DEC is plain decimal degrees.
 */
public enum CoordinateDisplayFormat {
    DMS,
    DM_DEC,
    DMS_DEC,
    DEC,    // Degrees (decimal fractions)
}

package app.geo;

/**
 * Two-value unit preference; any exhaustive switch over it must cover both.
 */
public enum UnitSystem {
    METRIC,
    IMPERIAL
}

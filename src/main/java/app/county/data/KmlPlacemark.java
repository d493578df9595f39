/*
 * Holds one placemark's points in the order they appear in its coordinates.
 */
package app.county.data;

import java.util.ArrayList;
import java.util.List;

public class KmlPlacemark {
    private final List<KmlPoint> points = new ArrayList<>();

    public List<KmlPoint> getPoints() {
        return points;
    }
}

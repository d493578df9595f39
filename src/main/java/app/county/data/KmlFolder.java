/*
 * Holds the placemarks read from one KML Folder, in a list that the parser appends to.
 */
package app.county.data;

import java.util.ArrayList;
import java.util.List;

public class KmlFolder {
    private final List<KmlPlacemark> placemarks = new ArrayList<>();

    public List<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }
}

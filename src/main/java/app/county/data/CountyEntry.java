/*
 * Wraps one county's KML document so it can sit in a CountyCollection.
 */
package app.county.data;

public class CountyEntry {
    private final KmlData kmlData;

    public CountyEntry(KmlData kmlData) {
        this.kmlData = kmlData;
    }

    public KmlData getKmlData() {
        return kmlData;
    }
}

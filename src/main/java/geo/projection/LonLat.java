package geo.projection;

/**

 Longitude/Latitude coordinate pair.

 See: Datum

 */
public class LonLat {
    /**
     * Mutable fields in decimal degrees; TaiwanCoords.convert overwrites them in place.
     */
    public double lon;
    public double lat;

    @Override
    public String toString() {
        return String.format("[lon=%f,lat=%f]", lon, lat);
    }
}

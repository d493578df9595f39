package geo.projection;

/**

 Easting/Northing coordinate pair (TM2).

 See: Datum

 */
public class EastNorth {
    /**
     * Mutable fields in meters; TaiwanCoords.convert overwrites them in place.
     */
    public double northing;
    public double easting;

    @Override
    public String toString() {
        return String.format("[e=%f,n=%f]", easting, northing);
    }
}

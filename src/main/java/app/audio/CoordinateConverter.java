/*
 * Converts one position into every form that TaiwanCoords handles here: WGS84, TWD97 and TWD67
 * latitude/longitude, plus TWD97 and TWD67 TM2 easting/northing. Each entry method writes its
 * input into the matching slot of a fresh CoordinateBuilder and tells TaiwanCoords.convert which
 * system that slot holds. It passes all five mutable slots to convert, and build then copies all
 * five into a ConversionResult.
 */
package app.audio;

import app.geo.Datum;
import app.geo.GeoCoordinate;
import app.geo.PlanarCoordinate;
import geo.projection.EastNorth;
import geo.projection.LonLat;
import geo.projection.TaiwanCoords;

public class CoordinateConverter {
    public static ConversionResult convertToDatum(Datum datum, GeoCoordinate geoCoordinate) {
        TaiwanCoords.Datum coordinateSystem;
        LonLat lonLat;
        CoordinateBuilder coordinateBuilder = new CoordinateBuilder();
        // A datum other than these three makes the method return null, so callers must check for
        // it.
        switch (datum) {
            case WGS84:
                coordinateSystem = TaiwanCoords.Datum.WGS84;
                coordinateBuilder.wgs84.lat = geoCoordinate.latitude;
                lonLat = coordinateBuilder.wgs84;
                break;
            case TWD97:
                coordinateSystem = TaiwanCoords.Datum.TWD97;
                coordinateBuilder.twd97.lat = geoCoordinate.latitude;
                lonLat = coordinateBuilder.twd97;
                break;
            case TWD67:
                coordinateSystem = TaiwanCoords.Datum.TWD67;
                coordinateBuilder.twd67.lat = geoCoordinate.latitude;
                lonLat = coordinateBuilder.twd67;
                break;
            default:
                return null;
        }
        // lonLat aliases the builder field picked in the switch, so the longitude lands in the
        // same object as the latitude.
        lonLat.lon = geoCoordinate.longitude;
        // The first argument tells convert which of the five objects holds the input.
        TaiwanCoords.convert(coordinateSystem, coordinateBuilder.wgs84, coordinateBuilder.twd67, coordinateBuilder.twd67Tm2, coordinateBuilder.twd97, coordinateBuilder.twd97Tm2);
        return coordinateBuilder.build();
    }

    public static ConversionResult convertToTm2(Datum datum, PlanarCoordinate planarCoordinate) {
        TaiwanCoords.Datum coordinateSystem;
        EastNorth eastNorth;
        CoordinateBuilder coordinateBuilder = new CoordinateBuilder();
        // Only TWD97 and TWD67 have a TM2 grid here, so WGS84 falls to the default case and
        // returns null.
        switch (datum) {
            case TWD97:
                coordinateSystem = TaiwanCoords.Datum.TWD97TM2;
                coordinateBuilder.twd97Tm2.easting = planarCoordinate.easting;
                eastNorth = coordinateBuilder.twd97Tm2;
                break;
            case TWD67:
                coordinateSystem = TaiwanCoords.Datum.TWD67TM2;
                coordinateBuilder.twd67Tm2.easting = planarCoordinate.easting;
                eastNorth = coordinateBuilder.twd67Tm2;
                break;
            default:
                return null;
        }
        eastNorth.northing = planarCoordinate.northing;
        TaiwanCoords.convert(coordinateSystem, coordinateBuilder.wgs84, coordinateBuilder.twd67, coordinateBuilder.twd67Tm2, coordinateBuilder.twd97, coordinateBuilder.twd97Tm2);
        return coordinateBuilder.build();
    }

    /**
     * Each conversion creates its own builder, so these mutable objects are never shared between
     * calls.
     */
    private static class CoordinateBuilder {
        private EastNorth twd67Tm2;
        private EastNorth twd97Tm2;
        private LonLat twd67;
        private LonLat twd97;
        private LonLat wgs84;

        private CoordinateBuilder() {
            this.wgs84 = new LonLat();
            this.twd97 = new LonLat();
            this.twd67 = new LonLat();
            this.twd67Tm2 = new EastNorth();
            this.twd97Tm2 = new EastNorth();
        }

        /**
         * Copies the primitive fields into new result objects, so later changes to the builder's
         * objects do not reach the result.
         */
        ConversionResult build() {
            ConversionResult conversionResult = new ConversionResult();
            conversionResult.wgs84 = new GeoCoordinate(wgs84.lat, wgs84.lon);
            conversionResult.twd97 = new GeoCoordinate(twd97.lat, twd97.lon);
            conversionResult.twd67 = new GeoCoordinate(twd67.lat, twd67.lon);
            conversionResult.twd97Tm2 = new PlanarCoordinate(twd97Tm2.easting, twd97Tm2.northing);
            conversionResult.twd67Tm2 = new PlanarCoordinate(twd67Tm2.easting, twd67Tm2.northing);
            return conversionResult;
        }
    }

    /**
     * This is a plain holder, and build sets every one of its fields.
     */
    public static class ConversionResult {
        public GeoCoordinate twd67;
        public PlanarCoordinate twd67Tm2;
        public GeoCoordinate twd97;
        public PlanarCoordinate twd97Tm2;
        public GeoCoordinate wgs84;
    }
}

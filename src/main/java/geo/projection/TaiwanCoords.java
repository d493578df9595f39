package geo.projection;

/**

 Methods for converting between WGS84 longitude/latitude and the
 longitude/latitude and TM2 easting/northing coordinates of the
 TWD67 and TWD97 datums used in Taiwan.


 GUIDANCE ON USE:

 datum: defines which of the parameters to consider authoritative

 wgs84 et al: should be null if not needed. Every other non-null
 coordinate is overwritten with the converted value.

 LonLat: coordinates in decimal degree notation

 EastNorth: coordinates in easting, northing measurements, in meters.

 See: Transforms

 */

public class TaiwanCoords {

    /**
     * The declaration order matches the indices of toTransforms in convert: WGS84 is 0 and
     * TWD97TM2 is 4.
     */
    public enum Datum {
        WGS84,      // International Standard
        TWD67,      // Old Taiwan datum
        TWD67TM2,   // TWD67 TM2 projection for easting/northing coordinates
        TWD97,      // New Taiwan datum
        TWD97TM2,   // TWD97 TM2 projection for easting/northing coordinates
    }

    // To avoid conflating ellipsoid definition and datum, these are named semantically.

    static final Transforms.Ellipsoid TWD67_ELLIPSOID = new Transforms.Ellipsoid(6378160, 0.003352891869237217);
    /**
     * Each ellipsoid is a semi-major axis in meters plus a flattening. TWD97 and WGS84 differ only
     * in the later digits of f.
     */
    static final Transforms.Ellipsoid TWD97_ELLIPSOID = new Transforms.Ellipsoid(6378137, 0.003352810681182319);
    static final Transforms.Ellipsoid WGS84_ELLIPSOID = new Transforms.Ellipsoid(6378137, 0.0033528106647474805);

    /**
     * Each row holds dx, dy, dz in meters, rotations in radians and the scale offset. convert
     * reads row 0 as is for one direction and negated for the other.
     */
    static final double[][] helmertParams = {/*
             dx       dy       dz        rx          ry          rz         scaleFactor    */
            { -730.16, -346.212, -472.186, -3.863e-05, -1.721e-05, -1.97e-06, 1.82e-05 },
            { -750.739, -359.515, -180.51, -1.8728352501261377e-10, -8.343643451895114e-11, -9.55082951785786e-12, 1.82e-05 },
            { -764.558, -361.229, -178.374, -1.1698e-06, 1.8398e-06, 9.822e-07, -2.329e-05 },
            { -771.39, -364.65, -180.68, -1.1150714665519328e-06, 1.696847883883376e-06, 1.1150714665519328e-06, -1.974e-05 },
    };

    /**

     Converts the coordinate selected by datum into every other non-null coordinate.

     @param datum identifies which argument holds the authoritative coordinate; that argument must not be null
     @param wgs84 may be null, otherwise initialized by function; longitude/latitude in decimal degrees
     @param twd67 may be null, otherwise initialized by function; longitude/latitude in decimal degrees
     @param twd67Tm2 may be null, otherwise initialized by function; easting/northing in meters
     @param twd97 may be null, otherwise initialized by function; longitude/latitude in decimal degrees
     @param twd97Tm2 may be null, otherwise initialized by function; easting/northing in meters

     */
    static public void convert(Datum datum, LonLat wgs84, LonLat twd67, EastNorth twd67Tm2, LonLat twd97, EastNorth twd97Tm2) {
        // The transforms are rebuilt on every call. Each reverse direction is row 0 with every
        // sign flipped.
        Transforms.HelmertTransform fromWGS84ToTWD67 = new Transforms.HelmertTransform(
                -helmertParams[0][0], -helmertParams[0][1], -helmertParams[0][2],
                -helmertParams[0][3], -helmertParams[0][4], -helmertParams[0][5],
                -helmertParams[0][6]
        );

        Transforms.HelmertTransform fromTWD67ToWGS84 = new Transforms.HelmertTransform(
                helmertParams[0][0],  helmertParams[0][1],  helmertParams[0][2],
                helmertParams[0][3],  helmertParams[0][4],  helmertParams[0][5],
                helmertParams[0][6]
        );

        Transforms.HelmertTransform fromTWD67ToTWD97 = new Transforms.HelmertTransform(
                helmertParams[0][0],  helmertParams[0][1],  helmertParams[0][2],
                helmertParams[0][3],  helmertParams[0][4],  helmertParams[0][5],
                helmertParams[0][6]
        );

        Transforms.HelmertTransform fromTWD97ToTWD67 = new Transforms.HelmertTransform(
               -helmertParams[0][0], -helmertParams[0][1], -helmertParams[0][2],
               -helmertParams[0][3], -helmertParams[0][4], -helmertParams[0][5],
               -helmertParams[0][6]
        );

        // Origin latitude 0 and false northing 0, so northing is counted from the equator, scaled
        // by 0.9999.
        Transforms.TmProjection taiwanProjectionTWD67 =
                new Transforms.TmProjection(121, 250000, 0, 0, 0.9999);

        Transforms.Ellipsoid fromEllipsoid = null; Transforms.TmProjection fromProjection = null;
        Transforms.Vec3 fromVec3 = null;
        // Indexed by target in Datum order. A null entry runs no Helmert step, only the ellipsoid
        // change. For a TWD97 source, the WGS84 and TWD97 targets get no shift.
        Transforms.HelmertTransform [] toTransforms = null; // { TO_WGS84, TO_TWD67, TO_TWD67TM2, TO_TWD97, TO_TWD97TM2 }

        // A null datum makes the switch throw. The argument that datum names is read without a
        // check, so it must not be null.
        switch(datum) {
            case WGS84:
                fromEllipsoid = WGS84_ELLIPSOID;
                fromProjection = null;
                // Height is fixed at 0 and never written back; only the horizontal components of
                // results are kept.
                fromVec3 = new Transforms.Vec3(wgs84.lon, wgs84.lat, /*height*/0);
                toTransforms = new Transforms.HelmertTransform[] {
                        null, // Input is already WGS84
                        fromWGS84ToTWD67,
                        fromWGS84ToTWD67,
                        null, null
                };
                break;
            case TWD67:
                fromEllipsoid = TWD67_ELLIPSOID;
                fromProjection = null;
                fromVec3 = new Transforms.Vec3(twd67.lon, twd67.lat, /*height*/0);
                toTransforms = new Transforms.HelmertTransform[] {
                        fromTWD67ToWGS84,
                        null,
                        null,
                        fromTWD67ToTWD97,
                        fromTWD67ToTWD97
                };
                break;
            case TWD67TM2:
                fromEllipsoid = TWD67_ELLIPSOID;
                fromProjection = taiwanProjectionTWD67;
                fromVec3 = new Transforms.Vec3(twd67Tm2.easting, twd67Tm2.northing, /*height*/0);
                toTransforms = new Transforms.HelmertTransform[] {
                        fromTWD67ToWGS84,
                        null,
                        null,
                        fromTWD67ToTWD97,
                        fromTWD67ToTWD97
                };
                break;
            case TWD97:
                fromEllipsoid = TWD97_ELLIPSOID;
                fromProjection = null;
                fromVec3 = new Transforms.Vec3(twd97.lon, twd97.lat, /*height*/0);
                toTransforms = new Transforms.HelmertTransform[] {
                        null,
                        fromTWD97ToTWD67,
                        fromTWD97ToTWD67,
                        null,
                        null
                };
                break;
            case TWD97TM2:
                fromEllipsoid = TWD97_ELLIPSOID;
                fromProjection = taiwanProjectionTWD67;
                fromVec3 = new Transforms.Vec3(twd97Tm2.easting, twd97Tm2.northing, /*height*/0);
                toTransforms = new Transforms.HelmertTransform[] {
                        null,
                        fromTWD97ToTWD67,
                        fromTWD97ToTWD67,
                        null,
                        null
                };
                break;
            // Every Datum has a case, so this branch is not reached. A new constant without a case
            // would leave toTransforms null, and the first non-null target would throw.
            default:
                break;
        }

        // The datum's own argument is skipped, so it is left exactly as passed. Each target reruns
        // the whole pipeline from fromVec3, independently of the others.
        if(datum != Datum.WGS84 && wgs84 != null) {
            Transforms.Vec3 wgs84Result = Transforms.transform(fromEllipsoid, fromProjection,
                    WGS84_ELLIPSOID, null,
                    toTransforms[0], fromVec3);
            wgs84.lon = wgs84Result.x;
            wgs84.lat = wgs84Result.y;
        }
        if(datum != Datum.TWD67 && twd67 != null) {
            Transforms.Vec3 twd67Result = Transforms.transform(fromEllipsoid, fromProjection,
                    TWD67_ELLIPSOID, null,
                    toTransforms[1], fromVec3);
            twd67.lon = twd67Result.x;
            twd67.lat = twd67Result.y;
        }
        // TM2 targets add the Taiwan projection after the ellipsoid change, so x and y come back
        // as easting and northing in meters.
        if(datum != Datum.TWD67TM2 && twd67Tm2 != null) {
            Transforms.Vec3 twd67Tm2Result = Transforms.transform(fromEllipsoid, fromProjection,
                    TWD67_ELLIPSOID, taiwanProjectionTWD67,
                    toTransforms[2], fromVec3);
            twd67Tm2.easting = twd67Tm2Result.x;
            twd67Tm2.northing = twd67Tm2Result.y;
        }
        if(datum != Datum.TWD97 && twd97 != null) {
            Transforms.Vec3 twd97Result = Transforms.transform(fromEllipsoid, fromProjection,
                    TWD97_ELLIPSOID, null,
                    toTransforms[3], fromVec3);
            twd97.lon = twd97Result.x;
            twd97.lat = twd97Result.y;
        }
        if(datum != Datum.TWD97TM2 && twd97Tm2 != null) {
            Transforms.Vec3 twd97Tm2Result = Transforms.transform(fromEllipsoid, fromProjection,
                    TWD97_ELLIPSOID, taiwanProjectionTWD67,
                    toTransforms[4], fromVec3);
            twd97Tm2.easting = twd97Tm2Result.x;
            twd97Tm2.northing = twd97Tm2Result.y;
        }
    }
}

package geo.projection;

/**

 Common classes and functions for Geodetic Datum transformation.

 See: Datum

 */
public class Transforms {

    /**
     * Depending on the step, holds lon, lat and height (x, y, z) in degrees or radians, unitless
     * TM values, or ECEF meters.
     */
    static class Vec3 {
        double x, y, z;
        Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        @Override public String toString() {
            return "(" + x + "," + y + "," + z + ")";
        }
    }
    
    static class Ellipsoid {
        double semiMajorAxis;
        double flattening;
        
        double semiMinorAxis;
        double eccentricitySq;
        double secondEccentricitySq;
        
        /** Based on semi major axis and flattening */
        Ellipsoid(double semiMajorAxis, double flattening) {
            this.semiMajorAxis = semiMajorAxis;
            this.flattening = flattening;
            // Example for WGS84 (a 6378137, f 0.0033528106647474805): b ≈ 6356752.314 m, e² = 2f −
            // f² ≈ 0.00669438, e'² = e²/(1 − e²) ≈ 0.00673950.
            semiMinorAxis = semiMajorAxis * (1 - flattening);
            eccentricitySq = 1.0 - (1 - flattening)*(1 - flattening);
            secondEccentricitySq = eccentricitySq / (1.0 - eccentricitySq);
        }

        /** Convert from geodetic coordinates to Earth Centered Earth Fixed (ECEF) */
        Vec3 toEcef(Vec3 geodetic) {
            Vec3 xyz;
            // Only an exact ±90 takes this branch; latitudes slightly short of a pole use the
            // general formula.
            if(geodetic.y == 90 || geodetic.y == -90) {
                // Handle straight up or down first
                int zSign = (geodetic.y == -90) ? -1 : 1;
                double w = zSign*(semiMinorAxis + geodetic.z);
                xyz = new Vec3(0, 0, w);
            } else {
                // Convert to radians first
                double latRad = geodetic.y*Math.PI/180;
                double lonRad = geodetic.x*Math.PI/180;
                double sinLat = Math.sin(latRad);
                double cosLat = Math.cos(latRad);

                // Accounts for flattening when calculating N for ECEF
                double N = (semiMajorAxis/Math.sqrt(1.0 - eccentricitySq*sinLat*sinLat));

                double x = (geodetic.z + N)*cosLat*Math.cos(lonRad);
                double y = (geodetic.z + N)*cosLat*Math.sin(lonRad);
                double z = (geodetic.z + N*(1 - eccentricitySq))*sinLat;

                xyz = new Vec3(x, y, z);
            }
            return xyz;
        }
        
        /** Convert from ECEF to geodetic coordinates */
        Vec3 fromEcef(Vec3 ecef) {
            Vec3 lla;
            // A point on the polar axis has no defined longitude, so 0 is returned for it.
            if(ecef.x == 0 && ecef.y == 0) {
                // Handle straight up or down first
                int direction = (ecef.z >= 0) ? 1 : -1; // Treat +0 and -0 as pointing up
                double height = Math.abs(ecef.z) - semiMinorAxis;
                lla = new Vec3(0, direction*90, height);
            } else {
                // Notation: Y = radial, Z = up
                double radialSq = ecef.x*ecef.x + ecef.y*ecef.y;
                double radialCoord = Math.sqrt(radialSq);

                // Single-step approximation of the geodetic latitude
                double scaledZ = ecef.z*semiMajorAxis/semiMinorAxis;
                double hyp = Math.sqrt(scaledZ*scaledZ + radialSq);
                double sinBeta = scaledZ/hyp;
                double cosBeta = radialCoord/hyp;
                double Z = ecef.z + semiMinorAxis*secondEccentricitySq*(sinBeta*sinBeta*sinBeta);
                double Y = radialCoord - semiMajorAxis*eccentricitySq*cosBeta*cosBeta*cosBeta;
                double norm = Math.sqrt(Z*Z + Y*Y);
                double sinLat = Z/norm;
                double cosLat = Y/norm;

                // Height above the ellipsoid, using whichever axis is better conditioned
                double N = semiMajorAxis/Math.sqrt(1.0 - eccentricitySq*sinLat*sinLat);
                double X;
                // Dividing by cosLat loses precision near the poles. Above 67.5 degrees the height
                // comes from z/sinLat instead, with N scaled by (1 − e²) to match that axis.
                if(cosLat >= 0.3826834323650898/*cos(67.5deg)*/) {
                    X = radialCoord/cosLat;
                } else if(cosLat <= -0.3826834323650898) {
                    X = radialCoord/-cosLat;
                } else {
                    X = ecef.z/sinLat;
                    N *= 1.0 - eccentricitySq;
                }
                double height = X - N;

                double lat = Math.atan(sinLat/cosLat)*180/Math.PI;
                double lon;
                // The polar axis case was handled above, so here y is nonzero and the longitude is
                // exactly ±90.
                if(ecef.x != 0) {
                    lon = Math.atan2(ecef.y, ecef.x)*180/Math.PI;
                } else {
                    lon = ecef.y > 0 ? 90 : -90;
                }

                lla = new Vec3(lon, lat, height);
            }

            return lla;
        }
    }
    
    /** Helmert transformation between datums. Both the shift parameters and the
     *  points have their origin at the center of the ellipsoid, so points have to
     *  be converted to/from ECEF around it.
     */
    static class HelmertTransform {
        double dx, dy, dz;    // Translation in X, Y, Z (meters)
        double rx, ry, rz;    // Rotation about X, Y, Z (radians)
        /**
         * This is an offset, not a factor: 1.82e-05 scales by 1.0000182.
         */
        double scaleFactor;   // Scale offset, added to 1
        
        HelmertTransform(double dx, double dy, double dz,
                         double rx, double ry, double rz,
                         double scaleFactor) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;            
            this.scaleFactor = scaleFactor;
        }
        
        /**
         * Small-angle form: the rotations enter as a skew matrix, not as sin/cos, so they must be
         * small angles in radians. Negating every parameter undoes the transform only to first
         * order.
         */
        Vec3 apply(Vec3 xyz) {
            return new Vec3(dx + (1 + scaleFactor)*( xyz.x + rz*xyz.y - ry*xyz.z),
                            dy + (1 + scaleFactor)*(-rz*xyz.x + xyz.y + rx*xyz.z),
                            dz + (1 + scaleFactor)*( ry*xyz.x - rx*xyz.y + xyz.z));
        }
    }

    static class TmProjection {
        double centralMeridian;
        double falseEasting;
        double falseNorthing;
        double originLatitude; // aka latitude of grid origin
        double scale;

        TmProjection(double centralMeridian, double falseEasting, double falseNorthing, double originLatitude, double scale) {
            this.centralMeridian = centralMeridian;
            this.falseEasting = falseEasting;
            this.falseNorthing = falseNorthing;
            this.originLatitude = originLatitude;
            this.scale = scale;
        }


        /** Projects points on a unit Transverse Mercator Projection.
         *  Lon/Lat input must be in radians, longitude relative to the central meridian.
         */
        Vec3 geodeticToTm(Ellipsoid e, Vec3 lonLatClm) {
            // x is the longitude offset from the central meridian and y the latitude, both in
            // radians.
            double centralLatR = lonLatClm.y;
            double centralLsinL = Math.sin(centralLatR);
            double centralLcosL = Math.cos(centralLatR);
            double Eta = 0;
            // Near the poles cos approaches zero, so Eta (tan of the latitude) stays 0 instead of
            // dividing by it.
            if(Math.abs(centralLcosL) > 1e-10) {
                Eta = centralLsinL/centralLcosL;
            }
            double Tau = Eta*Eta;
            double L = lonLatClm.x*centralLcosL;
            double LL = L*L;
            // N already includes the factor L (L·ν/a), so X and Y come out as multiples of the
            // semi-major axis.
            double N = L/Math.sqrt(1 - e.eccentricitySq*centralLsinL*centralLsinL);
            double EtaSq = e.secondEccentricitySq*centralLcosL*centralLcosL;


            // Meridian arc from the grid origin's latitude to this latitude
            double originLatR = originLatitude*Math.PI/180;
            double m0 = meridianArc(originLatR, Math.sin(originLatR), Math.cos(originLatR), e.eccentricitySq);
            double m = meridianArc(lonLatClm.y, centralLsinL, centralLcosL, e.eccentricitySq);

            double Y = m - m0 + centralLsinL*N*lonLatClm.x/2.0*((LL/12.0)*(5.0 - Tau + (4.0*EtaSq + 9.0)*EtaSq
                 + (LL/30.0)*((Tau - 58.0)*Tau + 61.0 + EtaSq*(270.0 - 330.0*Tau)
                 + (LL/56.0)*(Tau*((543.0 - Tau)*Tau - 3111.0) + 1385.0))) + 1.0);

            double X = N*((LL/6.0)*(1.0 - Tau + EtaSq + (LL/20.0)*((Tau - 18.0)*Tau + 5.0
                 + (14.0 - Tau*58.0)*EtaSq + (LL/42.0)*(((179.0 - Tau)*Tau - 479.0)*Tau + 61.0))) + 1.0);

            return new Vec3(X, Y, lonLatClm.z);
        }
        
        /** Inverse of geodeticToTm: unitless TM input, lon/lat output in radians,
         *  longitude relative to the central meridian.
         */ 
        Vec3 tmToGeodetic(Ellipsoid e, Vec3 xy) {
            double originLatR = originLatitude*Math.PI/180;
            double m0 = meridianArc(originLatR, Math.sin(originLatR), Math.cos(originLatR), e.eccentricitySq);

            // Northing is measured from the origin latitude, so m0 is added back before solving
            // for the latitude whose arc matches it.
            double phif = footpointLatitude(m0 + xy.y, e.eccentricitySq);

            // Longitude has no meaning at a pole, and the series below divides by Cphif, so this
            // returns early.
            if(Math.abs(phif) >= Math.PI/2) { // At the poles, invert to pi/2 or -pi/2 
                return new Vec3(0, (xy.y < 0) ? -Math.PI/2 : Math.PI/2, xy.z);
            }

            double Phif = Math.sin(phif);
            double Cphif = Math.cos(phif);
            double Eta = 0;
            if(Math.abs(Cphif) > 1e-10) {
                Eta = Phif/Cphif;
            }
            double EtaSq = e.secondEccentricitySq*Cphif*Cphif;
            double W = 1 - e.eccentricitySq*Phif*Phif;
            // As in geodeticToTm, N is the easting scaled by the local radius and serves as the
            // series variable for both outputs.
            double N = xy.x*Math.sqrt(W);
            double Tau = Eta*Eta;
            double NN = N*N;

            double lat = phif - W*Eta*NN/(1 - e.eccentricitySq)/2.0*(1.0 - (NN/12.0)*((3.0 - 9.0*EtaSq)*Tau + 5.0
                    + (1.0 - 4.0*EtaSq)*EtaSq - (NN/30.0)*((90.0 - 252.0*EtaSq + 45.0*Tau)*Tau + 61.0 + 46.0*EtaSq
                    - (NN/56.0)*(((1574.0*Tau + 4095.0)*Tau + 3633.0)*Tau + 1385.0))));

            double lon = N*(1.0 - (NN/6.0)*(2.0*Tau + 1.0 + EtaSq - (NN/20.0)*((24.0*Tau + 28.0 + 8.0*EtaSq)*Tau
                    + 5.0 + EtaSq*6.0 - (NN/42.0)*(Tau*((720.0*Tau + 1320.0)*Tau + 662.0) + 61.0))))/Cphif;

            return new Vec3(lon, lat, xy.z);
        }

        /**
         * Example with the Taiwan TM2 setup (central meridian 121, false easting 250000, scale
         * 0.9999): lon 121, lat 0 maps to easting 250000, northing 0.
         */
        Vec3 forward(Ellipsoid e, Vec3 lonLatDegrees) {
            Vec3 radians = new Vec3((lonLatDegrees.x - centralMeridian)*Math.PI/180,
                                   lonLatDegrees.y*Math.PI/180,
                                   lonLatDegrees.z);
            Vec3 unitLessTm = geodeticToTm(e, radians);
            return new Vec3(unitLessTm.x*scale*e.semiMajorAxis + falseEasting,
                            unitLessTm.y*scale*e.semiMajorAxis + falseNorthing,
                            unitLessTm.z);
        }

        Vec3 inverse(Ellipsoid e, Vec3 xyMeters) {
            // Removes the false origin and the scale, so tmToGeodetic sees values in units of the
            // semi-major axis.
            Vec3 unitLessTm = new Vec3((xyMeters.x - falseEasting)/e.semiMajorAxis/scale,
                                      (xyMeters.y - falseNorthing)/e.semiMajorAxis/scale,
                                       xyMeters.z);
            Vec3 radians = tmToGeodetic(e, unitLessTm);
            return new Vec3(radians.x*180/Math.PI + centralMeridian,
                            radians.y*180/Math.PI,
                            radians.z);
        }

        /** Unitless meridian arc length from the equator to the given latitude (radians). */
        double meridianArc(double latitude, double sinLatitude, double cosLatitude, double e2) {
            // Series in e² for the arc length. The result is unitless and must be multiplied by
            // the semi-major axis to give meters.
            double highOrder = ((0.01068115234375*e2 + 0.01953125)*e2 + 0.046875)*e2;
            double e4 = e2*e2;
            double e6 = e4*e2;
            double sinSq = sinLatitude*sinLatitude;

            return (1.0 - (0.25 + highOrder)*e2)*latitude - cosLatitude*sinLatitude*(e2*(0.75 - highOrder)
                    + sinSq*((0.46875 - (0.007120768229166667*e2 + 0.013020833333333334)*e2)*e4
                    + ((0.3645833333333333 - 0.005696614583333333*e2)*e6 + e6*e2*0.3076171875*sinSq)*sinSq));
        }
        /**
         * Newton iteration for the latitude whose meridian arc equals y. The arc's derivative is
         * (1 − e²)/(1 − e²sin²φ)^1.5, so each step is (m − y)·d/(1 − e²). It starts from φ = y,
         * since the arc is close to the latitude for small e². It stops after 10 rounds or once a
         * step falls below 1e-11 (written 10e-12).
         */
        double footpointLatitude(double y, double e2) {
            double phif1 = 1/(1-e2);
            double phif2 = y;
            double dphif = 0;
            int i = 10;
            do {
                double sinPhif2 = Math.sin(phif2);
                double d = 1 - e2*sinPhif2*sinPhif2;
                double cosPhif2 = Math.cos(phif2);
                d *= Math.sqrt(d);
                double m = meridianArc(phif2, sinPhif2, cosPhif2, e2);
                dphif = d*(m - y)*phif1;
                phif2 = phif2 - dphif;
            } while (Math.abs(dphif) >= 10e-12 && --i != 0);

            return phif2;
        }
    }

    /** Inverts the source projection, converts to ECEF, applies the Helmert transform,
     *  converts back to geodetic coordinates and applies the target projection.
     *  A null argument skips its step.
     *
     *  Latitude must be in the range of [-90, 90] degrees. Longitude must be in the range of [-180, 180]
     */
    static Vec3 transform(Ellipsoid fromDatum, TmProjection projFrom,
                          Ellipsoid targetDatum, TmProjection projTo,
                          HelmertTransform transform,
                          Vec3 lonLatClm) {
        // Order matters. The source projection needs fromDatum and the target projection needs
        // targetDatum, so a projection given with a null ellipsoid throws. Other null arguments
        // just skip their step. Height in z passes through every step.
        Vec3 result = lonLatClm;

        if(projFrom != null) {
            result = projFrom.inverse(fromDatum, result);
        }
        if(fromDatum != null) {
            result = fromDatum.toEcef(result);
        }
        if(transform != null) {
            result = transform.apply(result);
        }
        if(targetDatum != null) {
            result = targetDatum.fromEcef(result);
        }
        if(projTo != null) {
            result = projTo.forward(targetDatum, result);
        }

        return result;
    }
}

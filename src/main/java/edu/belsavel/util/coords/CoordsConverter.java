/*
 * Rotates a J2000 right ascension and declination into galactic or ecliptic longitude and latitude
 * using spherical trigonometry. Both methods work in radians and pass their results to coords(),
 * which converts them back into degrees.
 */
package edu.belsavel.util.coords;

import edu.belsavel.util.angle.Angle;

/**
 * Converts J2000 equatorial coordinates to galactic and ecliptic coordinates.
 */
public final class CoordsConverter {

    // J2000 north galactic pole and the galactic longitude of the north celestial pole
    private static final double NGP_RA = Math.toRadians(192.85948);
    private static final double NGP_DEC = Math.toRadians(27.12825);
    private static final double NCP_L = Math.toRadians(122.93192);

    // J2000 obliquity of the ecliptic
    private static final double OBLIQUITY = Math.toRadians(23.4392911);

    private CoordsConverter() {
    }

    public static Coords equatorialToGalactic(Coords iEquatorial) {
        double lRa = Math.toRadians(iEquatorial.fLon.inDegrees());
        double lDec = Math.toRadians(iEquatorial.lat().inDegrees());
        double lSinB = Math.sin(lDec) * Math.sin(NGP_DEC) + Math.cos(lDec) * Math.cos(NGP_DEC) * Math.cos(lRa - NGP_RA);
        // atan2 keeps the quadrant of the angle, but subtracting it from the pole's longitude can
        // give a value outside 0 to 360.
        double lL = NCP_L - Math.atan2(Math.cos(lDec) * Math.sin(lRa - NGP_RA),
                Math.sin(lDec) * Math.cos(NGP_DEC) - Math.cos(lDec) * Math.sin(NGP_DEC) * Math.cos(lRa - NGP_RA));
        return coords(lL, Math.asin(lSinB));
    }

    public static Coords equatorialToEcliptic(Coords iEquatorial) {
        double lRa = Math.toRadians(iEquatorial.fLon.inDegrees());
        double lDec = Math.toRadians(iEquatorial.lat().inDegrees());
        double lSinBeta = Math.sin(lDec) * Math.cos(OBLIQUITY) - Math.cos(lDec) * Math.sin(OBLIQUITY) * Math.sin(lRa);
        double lLambda = Math.atan2(Math.sin(lRa) * Math.cos(OBLIQUITY) + Math.tan(lDec) * Math.sin(OBLIQUITY), Math.cos(lRa));
        return coords(lLambda, Math.asin(lSinBeta));
    }

    private static Coords coords(double iLon, double iLat) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is then shifted to 330,
        // while 370 becomes 10. Latitude from asin already lies between -90 and 90.
        double lLon = Math.toDegrees(iLon) % 360;
        return new Coords(Angle.degrees(lLon < 0 ? lLon + 360 : lLon), Angle.degrees(Math.toDegrees(iLat)));
    }
}

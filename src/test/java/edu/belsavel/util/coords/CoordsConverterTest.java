/*
 * Checks conversion from equatorial coordinates to galactic and ecliptic latitude at reference
 * points. Each pole of the target frame must come out at 90 degrees, a point on its plane at 0,
 * and the celestial pole at the declination of the frame's pole.
 */
package edu.belsavel.util.coords;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.belsavel.util.angle.Angle;

import org.junit.jupiter.api.Test;

class CoordsConverterTest {

    /**
     * Both helpers wrap RA and Dec in degrees into Coords, convert them and return the latitude in
     * degrees.
     */
    private static double galacticLat(double iRa, double iDec) {
        return CoordsConverter.equatorialToGalactic(new Coords(Angle.degrees(iRa), Angle.degrees(iDec))).lat().inDegrees();
    }

    private static double eclipticLat(double iRa, double iDec) {
        return CoordsConverter.equatorialToEcliptic(new Coords(Angle.degrees(iRa), Angle.degrees(iDec))).lat().inDegrees();
    }

    @Test
    void galacticLatitudeOfKnownPoints() {
        assertEquals(90, galacticLat(192.85948, 27.12825), 1e-6);   // north galactic pole
        assertEquals(0, galacticLat(266.40499, -28.93617), 1e-3);   // galactic centre
        // The celestial pole's galactic latitude equals the galactic pole's declination, since the
        // angle between the two poles is the same seen from either frame.
        assertEquals(27.12825, galacticLat(0, 90), 1e-6);          // north celestial pole
    }

    @Test
    void eclipticLatitudeOfKnownPoints() {
        // The ecliptic pole is at RA 270 and Dec 90 − 23.4392911 = 66.5607089.
        assertEquals(90, eclipticLat(270, 66.5607089), 1e-6);       // north ecliptic pole
        assertEquals(0, eclipticLat(90, 23.4392911), 1e-6);         // summer solstice point
        assertEquals(66.5607089, eclipticLat(0, 90), 1e-6);         // north celestial pole
    }
}

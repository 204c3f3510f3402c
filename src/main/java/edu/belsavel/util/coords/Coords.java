package edu.belsavel.util.coords;

import edu.belsavel.util.angle.Angle;

/**
 * A position on the sky: a longitude (right ascension) and a latitude (declination).
 */
public final class Coords {

    final Angle fLon;
    private final Angle fLat;

    public Coords(Angle iLon, Angle iLat) {
        fLon = iLon;
        fLat = iLat;
    }

    public Angle lat() {
        return fLat;
    }
}

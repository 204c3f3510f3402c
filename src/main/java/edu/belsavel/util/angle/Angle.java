/*
 * Stores one angle as a degree value; degrees() creates it and inDegrees() returns that value
 * unchanged.
 */
package edu.belsavel.util.angle;

/**
 * An angle.
 */
public final class Angle {

    private final double fDegrees;

    private Angle(double iDegrees) {
        fDegrees = iDegrees;
    }

    public static Angle degrees(double iDegrees) {
        return new Angle(iDegrees);
    }

    public double inDegrees() {
        return fDegrees;
    }
}

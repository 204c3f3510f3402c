package edu.belsavel.apt.horizons.client;

/**
 * Each constant is an orbital element or non-gravitational parameter, holding the key it appears
 * under in the SBDB response.
 */
public enum HorizonsOrbitalElements {
  // Keys for orbital elements.
  SOLUTION_DATE("soln_date"),
  PERIHELION("q"),
  TIME_OF_PERIHELION("tp"),
  SEMI_MAJOR_AXIS("a"),
  ECCENTRICITY("e"),
  INCLINATION("i"),
  LONGITUDE_OF_ASCENDING_NODE("om"),
  ARG_PERIHELION("w"),
  MEAN_ANOMALY("ma"),
  EPOCH("epoch"),
  
  // Keys for non-gravitational force parameters.
  AMRAT_NONGRAVITY("AMRAT"), // Area-to-mass ratio
  DELAY_NONGRAVITY("DT"), // DT: light-time perturbation of lagged heat/cool cycle
  RADIAL_NONGRAVITY_ACCELERATION("A1"), // Radial non-gravitational acceleration coefficient
  VELOCITY_VECTOR_ACCELERATION("A2"), // along velocity vector non-gravitational acceleration coefficient
  ACCELERATION_PERPENDICULAR("A3"), // perpendicular to orbit plane non-gravitational acceleration coefficient
  NORMALIZATION_NONGRAVITY("ALN"), // ALN: normalization factor of non-grav radial function (AU)
  K_EXPONENT_NONGRAVITY("NK"), // power of scaled-distance in non-grav radial function
  SCALING_LAW_NONGRAVITY("NM"), // scaling law non-grav radial function
  N_EXPONENT_NONGRAVITY("NN"), // power of scaled-distance in non-grav radial function
  SCALING_OR_SUBLIMATION_RADIUS_NONGRAVITY("R0"); // scaling/sublimation dist of non-grav radial function
  

  /**
   * Compared exactly, case included, against the names in the response; a key spelled any other
   * way is never matched.
   */
  private final String sbdbMapping;

  private HorizonsOrbitalElements(String iSbdbMapping) {
      sbdbMapping = iSbdbMapping;
  }

  public String getSbdbMapping() {
      return sbdbMapping;
  }
}

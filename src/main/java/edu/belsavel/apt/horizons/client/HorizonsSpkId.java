package edu.belsavel.apt.horizons.client;

import java.io.Serializable;

/**
 * One record of a Horizons look-up: the body's name, SPK-ID, primary designation and aliases
 * (comma separated).
 */
public record HorizonsSpkId(String name, String spkid, String pdes, String alias) implements Serializable {
}

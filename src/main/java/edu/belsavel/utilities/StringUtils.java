/*
 * Null-safe emptiness check for strings, in a class never instantiated.
 */
package edu.belsavel.utilities;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String iString) {
        // A null string counts as empty, so callers need no separate null check.
        return iString == null || iString.isEmpty();
    }
}

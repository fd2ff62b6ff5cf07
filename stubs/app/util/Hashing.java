// Stand-in for a piece of the closed AMap location SDK (its hash helpers), which no registry here serves.
package app.util;

/** Starts a field-by-field hash: seed plus the value's hash (the caller multiplies by multiplier next). */
public final class Hashing {
    private Hashing() {
    }

    public static int combine(Object value, int seed, int multiplier) {
        return seed + (value == null ? 0 : value.hashCode());
    }
}

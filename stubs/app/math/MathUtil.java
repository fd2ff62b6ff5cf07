// Stand-in for a piece of the closed AMap location SDK (its map math), which no registry here serves.
package app.math;

public final class MathUtil {
    private MathUtil() {
    }

    /** The Mercator y of a latitude in radians: ln(tan(pi/4 + lat/2)). */
    public static double project(double latitudeRadians) {
        return Math.log(Math.tan(Math.PI / 4 + latitudeRadians / 2));
    }
}

// Stand-in for a piece of the closed AMap location SDK (the GPS no-movement filter's state), which
// no registry here serves.
package filter;

/** Drops repeats of one fast fix after threshold of them (0 switches it off); count so far. */
public final class NoMovementFilter {
    public int threshold;
    public Object lastLocation;
    public int count;
}

// Stand-in for a piece of the closed AMap location SDK (its fix filter), which no registry here
// serves.
package filter;

/** The engine's filter of fixes, kept in its global context; it holds the GPS no-movement state. */
public final class LocationFilter {
    public final NoMovementFilter noMovement = new NoMovementFilter();
}

// Stand-in for a piece of the closed AMap location SDK (how a loaded resource is shown), which no registry here serves.
package loading;

/** How a loaded resource appears. */
public interface LoadTransition {
}

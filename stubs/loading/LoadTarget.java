// Stand-in for a piece of the closed AMap location SDK (a target of its resource loads), which no registry here serves.
package loading;

/** Receives a loaded resource with its transition, or the placeholder when the load is cleared. */
public interface LoadTarget {
    void onReady(Object resource, LoadTransition transition);

    void onCleared(Object placeholder);
}

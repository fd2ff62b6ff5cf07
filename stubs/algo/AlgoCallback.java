// Stand-in for a piece of the closed AMap location SDK (the algorithm engine's result callback),
// which no registry here serves.
package algo;

/** The callback through which the engine's algorithms report back; it belongs to one engine. */
public final class AlgoCallback {
    public final AlgoEngine engine;

    public AlgoCallback(AlgoEngine engine) {
        this.engine = engine;
    }
}

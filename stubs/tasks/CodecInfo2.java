// Stand-in for a piece of the closed AMap location SDK (the algorithm engine's init task), which no
// registry here serves.
package tasks;

import algo.AlgoEngine;

/** Kind 9: resets the engine's running algorithms and listeners before it takes commands. */
public final class CodecInfo2 implements Runnable {
    public final Object target;
    public final int kind;

    public CodecInfo2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        AlgoEngine engine = (AlgoEngine) target;
        engine.cache.clear();
        engine.listeners.clear();
        engine.started = false;
    }
}

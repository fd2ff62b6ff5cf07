// Stand-in for a piece of the closed AMap location SDK (a merged task: its kind picks the job), which
// no registry here serves.
package run;

import algo.AlgoEngine;
import algo.FenceDetector;

/**
 * Kind 17 runs on the algorithm thread and readies the algorithm engine (its init task first);
 * kind 18 is the fence algorithm's callback: the fix is confirmed inside the fence.
 */
public final class SimpleTask implements Runnable {
    public final Object target;
    public final int kind;

    public SimpleTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 17) {
            AlgoEngine engine = (AlgoEngine) target;
            if (engine.initTask != null) {
                engine.initTask.run();
            }
            engine.initialized = true;
        } else {
            ((FenceDetector) target).confirmed = true;
        }
    }
}

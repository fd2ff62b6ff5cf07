// Stand-in for a piece of the closed AMap location SDK (the INS algorithm's start callback), which no
// registry here serves.
package work;

import ins.InsDetector;

/** Kind 19: the INS algorithm has started for its detector. */
public final class InsCallback implements Runnable {
    public final Object target;
    public final int kind;

    public InsCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((InsDetector) target).algoRunning = true;
    }
}

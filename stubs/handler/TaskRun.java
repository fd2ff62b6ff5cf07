// Stand-in for a piece of the closed AMap location SDK (a merged task: its kind picks the job), which
// no registry here serves.
package handler;

import algo.AlgoResultDispatcher;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Kind 2 runs a task (first) that was given its request (second); kind 21 hands a fix (second) to
 * an algorithm result dispatcher (first).
 */
public final class TaskRun implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public TaskRun(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    public TaskRun(int kind, Object first, Object second) {
        this(kind, first, second, false);
    }

    @Override
    public void run() {
        switch (kind) {
            case 21:
                ((AlgoResultDispatcher) first).onLocation((AmapLocation) second);
                return;
            default:
                ((Runnable) first).run();
        }
    }
}

package app.transcode;

import app.runtime.LambdaAdapter;

/**
 * Has no fields. Instances carry no state.
 */
public final class Placeholder {
    /**
     * Runs the runnable every 3 s on a daemon thread until the returned handle is closed: the job
     * of LambdaAdapter kind 2, which this method's reference stands for.
     */
    public final AutoCloseable daemonHeartbeat(Runnable runnable) {
        return (AutoCloseable) new LambdaAdapter(1, this, Placeholder.class, "daemonHeartbeat",
                "daemonHeartbeat(Ljava/lang/Runnable;)Ljava/lang/AutoCloseable;", 0, 2).invoke(runnable);
    }
}

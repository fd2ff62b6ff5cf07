/*
 * Runnable that uses its kind to run one guarded job for a managed process. Kind 0 reads stderr,
 * kind 1 reads stdout, and any other kind, including the two-argument constructor's 2, waits for
 * exit. Each job is a ProcessStreamTask passed to RuntimeSupport.runGuarded with a label and a
 * failure handler.
 */
package app.runtime;

public final class WaitTask implements Runnable {

    public final ManagedProcessSession process;
    public final int kind;
    public final AgentSession runtime;

    public WaitTask(ManagedProcessSession process, AgentSession runtime, int kind) {
        this.kind = kind;
        this.process = process;
        this.runtime = runtime;
    }

    public WaitTask(AgentSession runtime, ManagedProcessSession process) {
        this.kind = 2;
        this.runtime = runtime;
        this.process = process;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The numbering crosses over. Kind 0 runs stream kind 2 with logger flag 1, kind 1
                // runs stream kind 1 with flag 0, and the wait runs stream kind 0 with a
                // ResultCallback.
                RuntimeSupport.runGuarded("process_stderr_reader", new ReaderFailureLogger(this.process, 1), new ProcessStreamTask(this.process, this.runtime, 2));
                break;
            case 1:
                RuntimeSupport.runGuarded("process_stdout_reader", new ReaderFailureLogger(this.process, 0), new ProcessStreamTask(this.process, this.runtime, 1));
                break;
            default:
                RuntimeSupport.runGuarded("process_wait", new ResultCallback(3, this.runtime, this.process), new ProcessStreamTask(this.process, this.runtime, 0));
                break;
        }
    }
}

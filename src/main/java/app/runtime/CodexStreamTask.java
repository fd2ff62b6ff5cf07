/*
 * Runnable that uses its kind to pick one guarded job for a process session. Kind 0 stops the
 * streams, kind 1 waits on the process, kind 2 reads stdout and any other kind reads stderr. Each
 * job runs through RuntimeSupport.runGuarded with its own label, a failure handler and a worker
 * built from the same session and manager.
 */
package app.runtime;

public final class CodexStreamTask implements Runnable {

    public final int kind;
    public final CodexProcessManager runner;
    public final ProcessSession session;

    public CodexStreamTask(ProcessSession session, CodexProcessManager runner, int kind) {
        this.kind = kind;
        this.session = session;
        this.runner = runner;
    }

    /**
     * The two-argument form fixes kind 0, the stream-stopping job.
     */
    public CodexStreamTask(CodexProcessManager runner, ProcessSession session) {
        this.kind = 0;
        this.runner = runner;
        this.session = session;
    }

    @Override
    public final void run() {
        int variant = 0;
        int kind = this.kind;
        ProcessSession session = this.session;
        CodexProcessManager runner = this.runner;
        switch (kind) {
            case 0:
                RuntimeSupport.runGuarded("codex_stop_streams", new CallbackDispatcher2(1), new TaskInvoker(0, runner, session));
                break;
            case 1:
                variant = 1;
                // Kinds 1 and 2 pass their own number as variant to both the logger and the
                // watcher. The default branch leaves variant at 0, so stderr reading uses 0 rather
                // than the kind value.
                RuntimeSupport.runGuarded("codex_wait", new ProcessFailureLogger(session, variant), new ProcessWatcher(session, runner, 1));
                break;
            case 2:
                variant = 2;
                RuntimeSupport.runGuarded("codex_stdout_reader", new ProcessFailureLogger(session, variant), new ProcessWatcher(session, runner, variant));
                break;
            default:
                RuntimeSupport.runGuarded("codex_stderr_reader", new ProcessFailureLogger(session, variant), new ProcessWatcher(session, runner, variant));
                break;
        }
    }
}

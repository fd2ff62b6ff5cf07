/*
 * Clones a repository for a Flutter call. It builds a CloneTask from the sequence, session, URL,
 * branch and result, invokes it on the running thread, and turns failures into a
 * PROCESS_CLONE_REPO_FAILED reply.
 */
package app.bridge;

import app.core.SessionState;
import app.diagnostics.DiagnosticsRecorder;
import app.runtime.RuntimeSupport;
import app.galretec.util.ApsLocator;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

public final class CloneRepoTask implements Runnable {
    public final MethodChannel.Result context;
    public final SessionState holder;
    public final String url;
    public final String branch;
    /**
     * Passed as the first argument of CloneTask and not used otherwise here.
     */
    public final long sequence;

    public CloneRepoTask(long sequence, SessionState holder, String url, String branch, MethodChannel.Result context) {
        this.context = context;
        this.holder = holder;
        this.url = url;
        this.branch = branch;
        this.sequence = sequence;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MethodChannel.Result context = this.context;
        Function0 task = new CloneTask(this.sequence, this.holder, this.url, this.branch, context);
        try {
            // run sends no reply itself on the normal path.
            task.invoke();
        } catch (Throwable e) {
            // A non-fatal error is recorded and reported to the caller; if reporting also fails
            // non-fatally, that failure is recorded and swallowed.
            if (!RuntimeSupport.isFatalError(e)) {
                DiagnosticsRecorder.recordCaught("bririlor/process#cloneRepo", e);
                try {
                    ApsLocator.reportFailure(context, "PROCESS_CLONE_REPO_FAILED", e);
                    return;
                } catch (Throwable e1) {
                    if (!RuntimeSupport.isFatalError(e1)) {
                        DiagnosticsRecorder.recordCaught("bririlor/process#cloneRepo", e1);
                        return;
                    } else {
                        DiagnosticsRecorder.recordCrash(e1, "bririlor/process#cloneRepo", null);
                        throw e1;
                    }
                }
            }
            // Reached only for a fatal error, which is recorded as a crash and rethrown out of
            // run.
            DiagnosticsRecorder.recordCrash(e, "bririlor/process#cloneRepo", null);
            throw e;
        }
    }
}

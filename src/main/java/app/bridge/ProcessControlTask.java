/*
 * Answers a MethodChannel.Result either with the map returned by the AgentSession or with a
 * PROCESS_INTERRUPT_FAILED or PROCESS_STOP_FAILED error. Both branches climb the same ladder. A
 * fatal error is recorded as a crash and rethrown, and a non-fatal one is recorded and reported. A
 * failure while reporting is recorded and swallowed unless it is itself fatal.
 */
package app.bridge;

import app.core.SessionState;
import app.diagnostics.DiagnosticsRecorder;
import app.runtime.AgentSession;
import app.runtime.RuntimeSupport;
import app.galretec.util.ApsLocator;

import java.util.Map;
import io.flutter.plugin.common.MethodChannel;

/**
 * Interrupts (kind 0) or stops (any other kind) the process with the given pid. It uses the
 * AgentSession held in state.lock and posts the resulting map to the main thread.
 */
public final class ProcessControlTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final SessionState state;
    /**
     * Boxed and passed on unchanged to interrupt or stopWithDefaults; this class does not check it
     * for null.
     */
    public final Long pid;

    public ProcessControlTask(MethodChannel.Result result, SessionState state, Long pid, int kind) {
        this.kind = kind;
        this.result = result;
        this.state = state;
        this.pid = pid;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Long pid = this.pid;
        SessionState state = this.state;
        MethodChannel.Result result = this.result;
        // Both branches end in return or throw, so case 0 never falls into the stop branch.
        switch (kind) {
            case 0:
                try {
                    AgentSession manager = (AgentSession) state.lock;
                    // The second argument of interrupt is passed as null.
                    Map map = manager.interrupt(pid, null);
                    RuntimeSupport.postToMain("bririlor/process#interrupt", new ResultCallbackTask(result, map, 0));
                    return;
                } catch (Throwable e) {
                    // A fatal error skips reporting and reaches the crash record after this block.
                    if (!RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCaught("bririlor/process#interrupt", e);
                        try {
                            ApsLocator.reportFailure(result, "PROCESS_INTERRUPT_FAILED", e);
                            return;
                        } catch (Throwable e1) {
                            if (!RuntimeSupport.isFatalError(e1)) {
                                DiagnosticsRecorder.recordCaught("bririlor/process#interrupt", e1);
                                return;
                            } else {
                                DiagnosticsRecorder.recordCrash(e1, "bririlor/process#interrupt", null);
                                throw e1;
                            }
                        }
                    }
                    // Reached only for fatal errors, since every non-fatal path above returns or
                    // throws.
                    DiagnosticsRecorder.recordCrash(e, "bririlor/process#interrupt", null);
                    throw e;
                }
            default:
                try {
                    // Stop goes through the static stopWithDefaults helper with the fixed argument
                    // 1, unlike the instance call used for interrupt.
                    Map map = AgentSession.stopWithDefaults((AgentSession) state.lock, pid, 1);
                    RuntimeSupport.postToMain("bririlor/process#stop", new ResultCallbackTask(result, map, 3));
                    return;
                } catch (Throwable e) {
                    // Same ladder as interrupt, with its own tag and error code.
                    if (!RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCaught("bririlor/process#stop", e);
                        try {
                            ApsLocator.reportFailure(result, "PROCESS_STOP_FAILED", e);
                            return;
                        } catch (Throwable e1) {
                            if (!RuntimeSupport.isFatalError(e1)) {
                                DiagnosticsRecorder.recordCaught("bririlor/process#stop", e1);
                                return;
                            } else {
                                DiagnosticsRecorder.recordCrash(e1, "bririlor/process#stop", null);
                                throw e1;
                            }
                        }
                    }
                    DiagnosticsRecorder.recordCrash(e, "bririlor/process#stop", null);
                    throw e;
                }
        }
    }
}

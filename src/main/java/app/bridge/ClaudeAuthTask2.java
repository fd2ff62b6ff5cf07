/*
 * Runs one Claude auth request and answers a Flutter MethodChannel.Result. kind picks the
 * operation: 0 start login, 1 status, 2 logout, 3 usage via node, 4 usage snapshot, anything else
 * refresh. Start login calls the AgentSession in holder.first directly and posts a ValueCallback.
 * The other operations build a ClaudeAuthTask whose own kind number differs from this one's:
 * status 1, logout 4, usage 3, snapshot 2, refresh 0. Each branch tags diagnostics with its
 * channel method name and, on a non-fatal failure, reports through ApsLocator.reportFailure with
 * an operation-specific error code.
 */
package app.bridge;

import app.diagnostics.DiagnosticsRecorder;
import app.engine.TaggedHolder;
import app.runtime.AgentSession;
import app.runtime.RuntimeSupport;
import app.galretec.util.ApsLocator;
import io.flutter.plugin.common.MethodChannel;

public final class ClaudeAuthTask2 implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 4, negatives included, falls to the
     * refresh branch.
     */
    public final int kind;
    public final MethodChannel.Result result;
    /**
     * For kind 0, first must hold an AgentSession; for the other kinds the holder is only handed
     * on to ClaudeAuthTask.
     */
    public final TaggedHolder holder;

    public ClaudeAuthTask2(int kind, TaggedHolder holder, MethodChannel.Result result) {
        this.kind = kind;
        this.result = result;
        this.holder = holder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        TaggedHolder holder = this.holder;
        MethodChannel.Result result = this.result;
        // Every path in each case ends in return or throw, so no case falls through into the next.
        switch (kind) {
            case 0:
                try {
                    // A failed cast of first lands in the catch below, just like any failure
                    // thrown by startLogin.
                    boolean started = ((AgentSession) holder.first).startLogin();
                    RuntimeSupport.postToMain("bririlor/claude_auth#startLogin", new ValueCallback(result, started, 0));
                    return;
                } catch (Throwable e) {
                    try {
                        RuntimeSupport.postToMain("bririlor/claude_auth#startLogin", new ErrorReporter(result, e, 1));
                        return;
                    } catch (Throwable e1) {
                        if (RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/claude_auth#startLogin", null);
                            throw e1;
                        }
                        DiagnosticsRecorder.recordCaught("bririlor/claude_auth#startLogin", e1);
                        try {
                            // The error reported is e1, the posting failure, not the original
                            // startLogin error e.
                            ApsLocator.reportFailure(result, "CLAUDE_AUTH_START_LOGIN_FAILED", e1);
                            return;
                        } catch (Throwable e2) {
                            if (!RuntimeSupport.isFatalError(e2)) {
                                DiagnosticsRecorder.recordCaught("bririlor/claude_auth#startLogin", e2);
                                return;
                            } else {
                                DiagnosticsRecorder.recordCrash(e2, "bririlor/claude_auth#startLogin", null);
                                throw e2;
                            }
                        }
                    }
                }
            case 1:
                // Outer kind 1 maps to ClaudeAuthTask kind 1; the two numberings agree only here
                // and for usage (3).
                ClaudeAuthTask statusTask = new ClaudeAuthTask(1, holder, result);
                try {
                    statusTask.invoke();
                    return;
                } catch (Throwable e) {
                    // Fatal errors skip reporting: they are recorded as a crash and rethrown out
                    // of run.
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "bririlor/claude_auth#status", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/claude_auth#status", e);
                    try {
                        ApsLocator.reportFailure(result, "CLAUDE_AUTH_STATUS_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/claude_auth#status", e1);
                            return;
                        } else {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/claude_auth#status", null);
                            throw e1;
                        }
                    }
                }
            case 2:
                // Logout is ClaudeAuthTask kind 4, not 2.
                ClaudeAuthTask logoutTask = new ClaudeAuthTask(4, holder, result);
                try {
                    logoutTask.invoke();
                    return;
                } catch (Throwable e) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "bririlor/claude_auth#logout", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/claude_auth#logout", e);
                    try {
                        ApsLocator.reportFailure(result, "CLAUDE_AUTH_LOGOUT_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/claude_auth#logout", e1);
                            return;
                        } else {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/claude_auth#logout", null);
                            throw e1;
                        }
                    }
                }
            case 3:
                ClaudeAuthTask usageTask = new ClaudeAuthTask(3, holder, result);
                try {
                    usageTask.invoke();
                    return;
                } catch (Throwable e) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "bririlor/claude_auth#getUsageViaNode", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/claude_auth#getUsageViaNode", e);
                    try {
                        ApsLocator.reportFailure(result, "CLAUDE_AUTH_GET_USAGE_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/claude_auth#getUsageViaNode", e1);
                            return;
                        } else {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/claude_auth#getUsageViaNode", null);
                            throw e1;
                        }
                    }
                }
            case 4:
                // Snapshot reading is ClaudeAuthTask kind 2, not 4.
                ClaudeAuthTask snapshotTask = new ClaudeAuthTask(2, holder, result);
                try {
                    snapshotTask.invoke();
                    return;
                } catch (Throwable e) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "bririlor/claude_auth#readUsageSnapshot", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/claude_auth#readUsageSnapshot", e);
                    try {
                        ApsLocator.reportFailure(result, "CLAUDE_AUTH_READ_USAGE_SNAPSHOT_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/claude_auth#readUsageSnapshot", e1);
                            return;
                        } else {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/claude_auth#readUsageSnapshot", null);
                            throw e1;
                        }
                    }
                }
            default:
                // Refresh is ClaudeAuthTask kind 0.
                ClaudeAuthTask refreshTask = new ClaudeAuthTask(0, holder, result);
                try {
                    refreshTask.invoke();
                    return;
                } catch (Throwable e) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "bririlor/claude_auth#refreshClaudeAuth", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/claude_auth#refreshClaudeAuth", e);
                    try {
                        ApsLocator.reportFailure(result, "CLAUDE_AUTH_REFRESH_FAILED", e);
                        return;
                    } catch (Throwable e1) {
                        if (!RuntimeSupport.isFatalError(e1)) {
                            DiagnosticsRecorder.recordCaught("bririlor/claude_auth#refreshClaudeAuth", e1);
                            return;
                        } else {
                            DiagnosticsRecorder.recordCrash(e1, "bririlor/claude_auth#refreshClaudeAuth", null);
                            throw e1;
                        }
                    }
                }
        }
    }
}

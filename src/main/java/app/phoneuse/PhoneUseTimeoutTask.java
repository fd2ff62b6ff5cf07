/*
 * Delayed task with two behaviours chosen by kind. Kind 0 finishes setup on a
 * PhoneUseSetupController; any other kind enforces a connection deadline on a PhoneUseRepository.
 * deadlineMs is the value each branch matches against: the snapshot's generation in one, the
 * session passed to expire in the other. In both branches errors that RuntimeSupport judges fatal
 * are recorded as crashes and rethrown. Other errors are recorded and swallowed so the scheduler
 * thread keeps running.
 */
package app.phoneuse;

import app.diagnostics.DiagnosticsRecorder;
import app.diagnostics2.DeviceDiagnostics;
import kotlin.Pair;
import app.runtime.RuntimeSupport;

public final class PhoneUseTimeoutTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long deadlineMs;

    public PhoneUseTimeoutTask(Object target, long deadlineMs, int kind) {
        this.kind = kind;
        this.target = target;
        this.deadlineMs = deadlineMs;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PhoneUseSetupController controller = (PhoneUseSetupController) this.target;
                long deadline = this.deadlineMs;
                try {
                    PhoneUseSnapshot snapshot = (PhoneUseSnapshot) controller.snapshotProvider.invoke();
                    // A snapshot whose generation has moved on makes the task a no-op, so a stale
                    // task never resets newer state.
                    if (snapshot.generation == deadline) {
                        PhoneUseSetupProjection setup = snapshot.setup;
                        // A null setup counts as not complete.
                        if ((setup != null ? setup.phase : null) == ControllerStep.COMPLETE) {
                            controller.resetNotifications();
                            controller.pendingSteps = null;
                        }
                    }
                } catch (Throwable e) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder logger = DiagnosticsRecorder.INSTANCE;
                        DiagnosticsRecorder.recordCrash(e, "phone_use#setup_complete", null);
                        throw e;
                    }
                    DiagnosticsRecorder logger2 = DiagnosticsRecorder.INSTANCE;
                    DiagnosticsRecorder.recordCaught("phone_use#setup_complete", e);
                }
                return;
            }
            default: {
                PhoneUseRepository repository = (PhoneUseRepository) this.target;
                long deadline = this.deadlineMs;
                try {
                    boolean expired;
                    synchronized (repository.lock) {
                        // Only the expiry check runs under the repository lock; logging and
                        // finishing happen after the lock is released.
                        expired = repository.session.expire(deadline);

                    }
                    if (expired) {
                        DeviceDiagnostics diagnostics = DeviceDiagnostics.INSTANCE;
                        // 90000 is only written to the diagnostic log here and does not change the
                        // timing.
                        Long budgetMillis = 90000L;
                        Pair[] args = { new Pair("budgetMillis", budgetMillis) };
                        DeviceDiagnostics.log("CTL_CONNECT_EXPIRED", deadline, args);
                        // Pending state is cleared before the session finishes with
                        // CONNECTION_FAILED.
                        repository.clearPending(deadline);
                        repository.finishWith(deadline, FailureReason2.CONNECTION_FAILED);
                    }
                } catch (Throwable e2) {
                    if (RuntimeSupport.isFatalError(e2)) {
                        DiagnosticsRecorder logger3 = DiagnosticsRecorder.INSTANCE;
                        DiagnosticsRecorder.recordCrash(e2, "phone_use#connect_deadline", null);
                        throw e2;
                    }
                    DiagnosticsRecorder logger4 = DiagnosticsRecorder.INSTANCE;
                    DiagnosticsRecorder.recordCaught("phone_use#connect_deadline", e2);
                }
                return;
            }
        }
    }
}

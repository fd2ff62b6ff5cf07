/*
 * Completion callback for one ADB pairing operation. It first clears the repository's pending
 * operation and token, under the repository lock, only when they still belong to this attempt. For
 * anything but a cancellation, it then updates the session's retry count and state under the
 * session monitor. Outside that monitor it may schedule another PairDiscoveryTask after 600 ms.
 */
package app.phoneuse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import com.bririlor.bririlor.phoneuse.adb.AdbError;
import com.bririlor.bririlor.phoneuse.adb.AdbOperation;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class PairingPollCallback implements Function1 {
    public final PhoneUseRepository owner;
    public final long deadlineMs;
    public final long startMs;
    public final AdbOperation operation;
    /**
     * The token this attempt started with; pending state is cleared only when the repository still
     * holds it, so a newer attempt's token survives.
     */
    public final AtomicReference expectedToken;
    public final FailureReason receiver;

    public PairingPollCallback(PhoneUseRepository phoneUseRepository, long deadlineMs, long startMs, AdbOperation adbOperation, AtomicReference atomicReference, FailureReason phoneUseFailure) {
        this.owner = phoneUseRepository;
        this.deadlineMs = deadlineMs;
        this.startMs = startMs;
        this.operation = adbOperation;
        this.expectedToken = atomicReference;
        this.receiver = phoneUseFailure;
    }

    @Override
    public final Object invoke(Object obj) {
        PhoneUseRepository repository = this.owner;
        long deadline = this.deadlineMs;
        long startMs = this.startMs;
        AdbOperation operation = this.operation;
        AtomicReference expectedToken = this.expectedToken;
        FailureReason receiver = this.receiver;
        AdbError error = (AdbError) obj;
        synchronized (repository.lock) {
            // Reference comparisons: a newer operation or token registered in the meantime is left
            // untouched.
            if (repository.pendingOperation == operation) {
                repository.pendingOperation = null;
            }
            if (repository.pendingToken == expectedToken.get()) {
                repository.pendingToken = null;
                repository.pendingSinceMs = -1L;
            }
        }
        PhoneUseSession session = repository.phoneSession;
        session.getClass();
        // A cancelled operation only gets the cleanup above: no retry counting, no state change
        // and no reschedule.
        if (error != AdbError.CANCELLED) {
            // Set when another discovery attempt should follow.
            boolean reschedule = false;
            Object sessionMonitor = session.sessionMonitor;
            synchronized (sessionMonitor) {
                // Nothing below happens unless session.adbHandle returns true for this deadline
                // and start time.
                if (((Boolean) session.adbHandle.invoke(deadline, startMs)).booleanValue()) {
                    // Errors count up in a row and a success resets the count, so from retryCount
                    // 2 a third error reaches 3 and goes to timeoutHandle without rescheduling.
                    if (error != null) {
                        session.retryCount++;
                    } else {
                        session.retryCount = 0;
                    }
                    if (session.retryCount < 3) {
                        long screenOnMs = ((Number) session.stateSink.invoke()).longValue();
                        // A nonzero stateSink value more than 35000 ms older than monitorHandle's
                        // value means the endpoint is dropped. For example 10000 against 50000
                        // gives 40000. ENDPOINT_LOST is reported, UNKNOWN is added when setupStepC
                        // fails, and another round follows in either case.
                        if (screenOnMs != 0 && ((Number) session.monitorHandle.invoke()).longValue() - screenOnMs > 35000) {
                            session.adbEndpoint = null;
                            session.setupStepB.invoke();
                            session.commandHandle.invoke(deadline, FailureReason2.ENDPOINT_LOST);
                            if (!((Boolean) session.setupStepC.invoke()).booleanValue()) {
                                session.commandHandle.invoke(deadline, FailureReason2.UNKNOWN);
                            }
                            reschedule = true;
                        } else {
                            session.eventBus.invoke(deadline, screenOnMs == 0 ? ServiceState.WAITING_FOR_PAIRING_WINDOW : ServiceState.PAIRING);
                            // With a zero stateSink value, another round follows only if
                            // setupStepC succeeds; otherwise UNKNOWN is reported and polling
                            // stops.
                            if (screenOnMs != 0 || ((Boolean) session.setupStepC.invoke()).booleanValue()) {
                                reschedule = true;
                            } else {
                                session.commandHandle.invoke(deadline, FailureReason2.UNKNOWN);
                            }
                        }
                    } else {
                        session.timeoutHandle.invoke(deadline, startMs);
                    }
                }
            }
            if (reschedule) {
                // Scheduled after the session monitor is released, so that lock is not held while
                // the task is submitted.
                repository.scheduler.schedule(new PairDiscoveryTask(repository, deadline, startMs, receiver), 600L, TimeUnit.MILLISECONDS);
            }
        }
        return Unit.INSTANCE;
    }
}

/*
 * Wraps a Flutter method-channel result so that only the first call of success, error or
 * notImplemented reaches the delegate. Each method claims the single reply slot with an atomic
 * compare-and-set. Any later call, whether concurrent or repeated, is recorded through
 * DiagnosticsRecorder under replyId and dropped. Exceptions thrown by the delegate are recorded
 * and swallowed, except VirtualMachineError and ThreadDeath, which are recorded as crashes and
 * rethrown.
 */
package app.runtime

import app.diagnostics.DiagnosticsRecorder
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.util.concurrent.atomic.AtomicBoolean

class SafeResult(
    private val replyId: String,
    private val delegate: MethodResult,
) : MethodResult {

    /**
     * Set before the delegate is called, so a reply whose delegate call threw still counts as
     * sent.
     */
    private val replied = AtomicBoolean(false)

    override fun success(value: Any?) {
        // Example: success followed by error delivers only success to the delegate; the error call
        // is recorded instead.
        if (!replied.compareAndSet(false, true)) {
            DiagnosticsRecorder.recordCaught(replyId, IllegalStateException(
                "SafeResult: reply already submitted"))
            return
        }
        try {
            delegate.success(value)
        } catch (t: Throwable) {
            // Fatal JVM errors are rethrown after recording; all other throwables stay inside this
            // call.
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, replyId, null)
                throw t
            }
            DiagnosticsRecorder.recordCaught(replyId, t)
        }
    }

    override fun error(errorCode: String, message: String?, details: Any?) {
        if (!replied.compareAndSet(false, true)) {
            DiagnosticsRecorder.recordCaught(replyId, IllegalStateException(
                "SafeResult: reply already submitted"))
            return
        }
        try {
            delegate.error(errorCode, message, details)
        } catch (t: Throwable) {
            // Same split as in success: fatal JVM errors escape, everything else is only recorded.
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, replyId, null)
                throw t
            }
            DiagnosticsRecorder.recordCaught(replyId, t)
        }
    }

    override fun notImplemented() {
        if (!replied.compareAndSet(false, true)) {
            DiagnosticsRecorder.recordCaught(replyId, IllegalStateException(
                "SafeResult: reply already submitted"))
            return
        }
        try {
            delegate.notImplemented()
        } catch (t: Throwable) {
            // Same split again: only VirtualMachineError and ThreadDeath are rethrown after
            // recording.
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, replyId, null)
                throw t
            }
            DiagnosticsRecorder.recordCaught(replyId, t)
        }
    }
}

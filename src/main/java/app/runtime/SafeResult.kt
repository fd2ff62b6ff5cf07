package app.runtime

import app.channel.MethodResult
import app.diagnostics.DiagnosticsRecorder
import app.reply.ResultSink
import java.util.concurrent.atomic.AtomicBoolean

class SafeResult(
    private val replyId: String,
    private val delegate: ResultSink,
) : MethodResult {

    private val replied = AtomicBoolean(false)

    override fun succeed(value: Any?) {
        if (!replied.compareAndSet(false, true)) {
            DiagnosticsRecorder.recordCaught(replyId, IllegalStateException(
                "SafeResult: reply already submitted"))
            return
        }
        try {
            delegate.succeed(value)
        } catch (t: Throwable) {
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, replyId, null)
                throw t
            }
            DiagnosticsRecorder.recordCaught(replyId, t)
        }
    }

    override fun fail(errorCode: String, message: String?, details: Any?) {
        if (!replied.compareAndSet(false, true)) {
            DiagnosticsRecorder.recordCaught(replyId, IllegalStateException(
                "SafeResult: reply already submitted"))
            return
        }
        try {
            delegate.fail(errorCode, message, details)
        } catch (t: Throwable) {
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, replyId, null)
                throw t
            }
            DiagnosticsRecorder.recordCaught(replyId, t)
        }
    }

    override fun run() {
        if (!replied.compareAndSet(false, true)) {
            DiagnosticsRecorder.recordCaught(replyId, IllegalStateException(
                "SafeResult: reply already submitted"))
            return
        }
        try {
            delegate.run()
        } catch (t: Throwable) {
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, replyId, null)
                throw t
            }
            DiagnosticsRecorder.recordCaught(replyId, t)
        }
    }
}

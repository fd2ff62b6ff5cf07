/*
 * Uncaught-exception handler that records the crash to diagnostics only when a log directory is
 * set. It then hands the same exception to the previous handler, or rethrows it if there is none.
 */
package app.runtime

import app.diagnostics.DiagnosticsRecorder
import com.bririlor.bririlor.KevaApplication

class DelegatingUncaughtHandler(app: KevaApplication, val delegate: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        if (DiagnosticsRecorder.logDir != null) {
            // Recording the crash must never replace the original exception.
            try {
                DiagnosticsRecorder.recordCrash(throwable!!, "uncaught", thread?.name)
            } catch (ignored: Throwable) {}
        }
        if (delegate != null) {
            delegate!!.uncaughtException(thread, throwable)
        } else {
            // With no previous handler, the exception is rethrown on the failing thread.
            throw throwable!!
        }
    }
}

/*
 * Logs a failed stdout or stderr reader thread for a managed session, giving its generation and
 * only the exception's simple class name.
 */
package app.runtime

import android.util.Log

internal class ReaderFailureLogger(private val session: ManagedProcessSession, private val kind: Int) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        when (kind) {
            0 -> Log.w("ProcessManager", "stdout reader failed for generation ${session.generation}: ${p1.javaClass.simpleName}")
            else -> Log.w("ProcessManager", "stderr reader failed for generation ${session.generation}: ${p1.javaClass.simpleName}")
        }
    }
}

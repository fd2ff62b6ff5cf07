/*
 * Logs a failed worker thread of a process session as a warning, naming the thread by kind, with
 * the generation and the exception's class name but not its message.
 */
package app.runtime

import android.util.Log

class ProcessFailureLogger(val process: ProcessSession, val kind: Int) : (Any?) -> Any? {
    override fun invoke(failure: Any?): Any? {
        val error = failure as Throwable
        val message = when (kind) {
            0 -> "stderr reader failed gen=${process.generation}: ${error.javaClass.simpleName}"
            1 -> "wait thread failed gen=${process.generation}: ${error.javaClass.simpleName}"
            else -> "stdout reader failed gen=${process.generation}: ${error.javaClass.simpleName}"
        }
        Log.w("CodexAppServerProcessManager", message)
        return Unit
    }
}

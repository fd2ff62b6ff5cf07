/*
 * Dispatches a two-argument call by its index: index 0 runs a binary with a string argument list
 * through the session and passes false as the third argument, and any other index logs an
 * "orphan_self_pid_refused" warning with the pid and match kind and returns Unit.
 */
package app.runtime

import java.io.File

class ProcessCommandHandler(val owner: AgentSession, val index: Int) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
        when (index) {
            0 -> {
                val binary = first as File
                @Suppress("UNCHECKED_CAST")
                val args = second as List<String>
                return owner.runBinary(binary, args, false)
            }
            else -> {
                val targetPid = first as Long
                val matchKind = second as String
                val fields = mapOf("matchKind" to matchKind, "targetPid" to targetPid)
                owner.logEvent("warn", "orphan_self_pid_refused", payload = fields)
                return Unit
            }
        }
    }
}

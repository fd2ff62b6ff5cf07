/*
 * One function object whose `kind` picks a branch. The branches start a process, log a throwable's
 * class name under a fixed tag, post a task to the main looper wrapped in GuardedTask, format a
 * byte as two hex digits, read one property of a file, PackSpec or Candidate, or pass a line to
 * AgentSession. Numbered kinds run from 0 to 28, and `else` takes every other value. Each branch
 * casts `arg` to the type it expects, so a wrong argument type throws ClassCastException before
 * anything else happens. Kinds 0 and 14 behave the same, as do kinds 2 and 19, and kinds 15, 17
 * and 23.
 */
package app.runtime

import android.util.Log
import app.diagnostics.Candidate
import app.galretec.util.ApsLocator
import java.io.File

// A single callback class whose behaviour is selected by `kind`.
class CallbackDispatcher2(
    private val kind: Int
) : (Any?) -> Any? {
    constructor(session: AgentSession, kind: Int) : this(kind)

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                // Returns the started Process; start's IOException propagates to the caller.
                val builder = arg as ProcessBuilder
                builder.start()
            }
            1 -> {
                val error = arg as Throwable
                // Only the exception's simple class name is logged, never its message or stack
                // trace; the result is Unit.
                Log.w(
                    "CodexAppServerProcessManager",
                    "codex stop stream cleanup failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            2 -> {
                val condition = arg as LeaseOwner
                // Returns whatever ServiceHolder.isBusy reports for this LeaseOwner.
                ServiceHolder.isBusy(condition)
            }
            3 -> {
                val task = arg as () -> Unit
                // Returns Handler.post's Boolean, which is true when the task was queued. Kinds 3,
                // 18 and 24 differ only in the second GuardedTask argument: 0, 1 or 2.
                android.os.Handler(android.os.Looper.getMainLooper()).post(GuardedTask(task, 0))
            }
            4 -> {
                // Java's formatter treats a negative Byte as unsigned, so -1 becomes "ff", the
                // same output kind 7 gets through masking.
                val digit = arg as Byte
                "%02x".format(digit)
            }
            5 -> {
                val pkg = arg as PackSpec
                pkg.name
            }
            6 -> {
                val error = arg as Throwable
                Log.w(
                    "KeepAliveLauncher",
                    "keep-alive launcher failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            7 -> {
                // Masking widens first. For example, byte -1 becomes 255, which formats as "ff",
                // and byte 10 becomes "0a".
                val digit = arg as Byte
                "%02x".format(digit.toInt() and 0xff)
            }
            8 -> {
                val error = arg as Throwable
                Log.w(
                    "LocalDnsServer",
                    "DNS serve loop failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            9 -> {
                val line = arg as String
                Log.i("NetworkEnv", line)
                Unit
            }
            10 -> {
                val error = arg as Throwable
                Log.w(
                    "BririlorKeepAlive",
                    "keep-alive teardown failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            11 -> {
                val error = arg as Throwable
                Log.w(
                    "BririlorKeepAlive",
                    "notification channel setup failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            12 -> {
                val error = arg as Throwable
                Log.w(
                    "BririlorKeepAlive",
                    "keep-alive state bookkeeping failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            13 -> {
                val error = arg as Throwable
                Log.w(
                    "BririlorKeepAlive",
                    "keep-alive notification refresh failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            14 -> {
                val builder = arg as ProcessBuilder
                builder.start()
            }
            15 -> {
                val line = arg as String
                // Kind 22 sends its line to AgentSession.parseLine; kinds 15, 17 and 23 send
                // theirs to formatMessage, and each returns that call's result.
                AgentSession.formatMessage(line)
            }
            16 -> {
                // Closing the output stream ends the child's standard input. Any failure goes to
                // ApsLocator.wrapException, whose result is discarded.
                val proc = arg as Process
                try {
                    proc.outputStream.close()
                } catch (e: Throwable) {
                    ApsLocator.wrapException(e)
                }
                Unit
            }
            17 -> {
                val line = arg as String
                AgentSession.formatMessage(line)
            }
            18 -> {
                val task = arg as () -> Unit
                android.os.Handler(
                    android.os.Looper.getMainLooper()
                ).post(GuardedTask(task, 1))
            }
            19 -> {
                val condition = arg as LeaseOwner
                ServiceHolder.isBusy(condition)
            }
            20 -> {
                val error = arg as Throwable
                Log.w(
                    "ProcessManager",
                    "auth-login reader failed: ${error.javaClass.simpleName}"
                )
                Unit
            }
            21 -> {
                // Only the cast has an effect here: a non-Process argument throws, and anything
                // else returns Unit.
                arg as Process
                Unit
            }
            22 -> {
                val line = arg as String
                AgentSession.parseLine(line)
            }
            23 -> {
                val line = arg as String
                AgentSession.formatMessage(line)
            }
            24 -> {
                val task = arg as () -> Unit
                android.os.Handler(
                    android.os.Looper.getMainLooper()
                ).post(GuardedTask(task, 2))
            }
            25 -> {
                val target = arg as File
                // java.io.File.lastModified returns 0L when the file does not exist or cannot be
                // read.
                target.lastModified()
            }
            26 -> {
                val target = arg as File
                target.name
            }
            27 -> {
                val candidate = arg as Candidate
                candidate.priority
            }
            28 -> {
                val candidate = arg as Candidate
                // Reads the modification time of the candidate's file, which is 0L when the file
                // is missing.
                candidate.file.lastModified()
            }
            else -> {
                // Reached for any kind outside 0..28, negatives included, so such a dispatcher
                // always expects a Candidate.
                val candidate = arg as Candidate
                candidate.pathClass
            }
        }
    }
}

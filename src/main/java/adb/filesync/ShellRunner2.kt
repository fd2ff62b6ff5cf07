/*
 * Turns a transport into shell execution for PhoneFileTransfer. Which constructor is used sets
 * kind, and payload holds either the connection target or the action. callback and flag are passed
 * on unchanged, either to the owner's file channel or to an AccessGate.
 */
package adb.filesync

import app.adb.transport.RequestOp
import app.collections.ActionFunction
import app.phoneuse.PhoneUseCallbacks
import com.bririlor.bririlor.phoneuse.adb.AdbConnection

/**
 * Kind 0 runs a shell command on a direct target; kind 1 wraps an ADB connection in a [ShellRunner]
 * and hands it to the stored action.
 */
internal class ShellRunner2 : Function1<Any?, Any?> {
    val kind: Int
    val owner: PhoneFileTransfer
    val payload: Any?
    val callback: () -> Any?
    val flag: Boolean

    constructor(owner: PhoneFileTransfer, target: ConnectionTarget, callback: () -> Any?, flag: Boolean) {
        kind = 0
        this.owner = owner
        payload = target
        this.callback = callback
        this.flag = flag
    }

    constructor(action: (Any?) -> Any?, owner: PhoneFileTransfer, callback: () -> Any?, flag: Boolean) {
        kind = 1
        payload = action
        this.owner = owner
        this.callback = callback
        this.flag = flag
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(param: Any?): Any? {
        when (kind) {
            0 -> {
                val target = payload as ConnectionTarget
                val command = param as String
                // Kind 0 requires a DirectTarget; any other ConnectionTarget fails the cast here.
                val host = (target as DirectTarget).host
                // The command goes over the host's file channel as a SHELL request, and the reply
                // is cast to String.
                return owner.runOverFileChannel(
                    host, RequestOp.SHELL, command, callback, flag, PhoneUseCallbacks(10),
                ) as String
            }

            else -> {
                val action = payload as (Any?) -> Any?
                val connection = param as AdbConnection
                connection.clearReadTimeout()
                val streams = ActionFunction(connection, 12)
                // The gate gets the same callback and flag that kind 0 would pass to
                // runOverFileChannel.
                val executor = AccessGate(owner, callback, flag, 1)
                return action(ShellRunner(executor, streams))
            }
        }
    }
}

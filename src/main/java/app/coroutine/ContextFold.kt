/*
 * Bundles many unrelated two-argument operations into one Function2 class, with the operation
 * chosen by the index given at construction. Cases 0, 1, 8, 9, 15 and 16 serve coroutine contexts:
 * building display text, merging contexts for plus, and counting or finding ThreadContextElement
 * entries. The other cases bridge to platform and app calls: a Flutter storage query, an ADB
 * connect, a phone IPC return notification, availability and connection-state checks, and process
 * signals. Each case casts its Any? inputs, so callers must pass the types that case expects or
 * get a ClassCastException.
 */
package app.coroutine

import adb.filesync.AdbTarget
import android.os.Environment
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.phoneuse.PhoneUseFinishedNotifier
import app.phoneuse.PhoneUseMonitor
import app.phoneuse2.CommandDispatchInfo
import app.phoneuse2.PhoneBlocker
import app.phoneuse2.PhoneIpcHost
import app.phoneuse2.PhoneUseAvailability
import app.runtime.PackTask
import app.task.PendingKind
import app.task.TaskTurnKey
import app.util.LogUtils
import com.bririlor.bririlor.phoneuse.adb.AdbConnection
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerProcessGroup
import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerSession
import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerUi
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element as ContextElement

// Shared two-argument operation; caseIndex selects which one runs.
class ContextFold(
    val caseIndex: Int,
) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Any index without its own branch, negative ones included, reaches the else branch and
        // returns p1 untouched.
        return when (caseIndex) {
            0 -> {
                val accumulator = p1 as String
                val element = p2 as ContextElement
                // Example: folding elements A then B from an empty accumulator gives "A" and then
                // "A, B".
                if (accumulator.length == 0) {
                    element.toString()
                } else {
                    accumulator + ", " + element
                }
            }
            1 -> {
                val context = p1 as CoroutineContext
                val element = p2 as ContextElement
                // Removing the element's key first makes a newer element replace an older one with
                // the same key rather than sit beside it.
                val removed = context.minusKey(element.key)
                if (removed === EmptyContext) {
                    element
                } else {
                    // keep the interceptor as the last element
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) {
                        CombinedContext(removed, element)
                    } else {
                        val left = removed.minusKey(ContinuationInterceptor)
                        // Only the interceptor remained, so the result is the two-entry chain
                        // (element, interceptor).
                        if (left === EmptyContext) {
                            CombinedContext(element, interceptor)
                        } else {
                            CombinedContext(
                                CombinedContext(
                                    left,
                                    element,
                                ),
                                interceptor,
                            )
                        }
                    }
                }
            }
            2 -> {
                val call = p1 as MethodCall
                val result = p2 as MethodResult
                // Only getExternalBaseDir is answered; any other Flutter method name gets
                // notImplemented.
                if (call.method == "getExternalBaseDir") {
                    try {
                        result.success(Environment.getExternalStorageDirectory().absolutePath)
                    } catch (e: Throwable) {
                        result.error("STORAGE_ERR", e.message, null)
                    }
                } else {
                    result.notImplemented()
                }
                // Returns Unit because the answer is delivered through result, not through the
                // return value.
                Unit
            }
            3 -> {
                val target = p1 as AdbTarget
                // Endpoint and identity come from the target, p2 is the operation to run, and the
                // case returns whatever connect returns.
                AdbConnection.connect(
                    target.endpoint,
                    target.identity,
                    p2 as AdbOperation,
                )
            }
            4 -> {
                val requestId = p1 as Long
                val method = p2 as String
                val transport = PhoneIpcHost.transport
                var result = false
                // Without a transport, nothing is attempted and the case answers false.
                if (transport != null) {
                    try {
                        val coordinator = transport.returnCoordinator
                        val turnKey = coordinator.findSession(method)
                        val notifier = PhoneUseFinishedNotifier(coordinator, requestId, method, 1)
                        val task = PackTask(method, turnKey, coordinator, notifier)
                        // The generation check and the task run under the same lock. A request
                        // whose generation is no longer current yields null, which leaves the
                        // answer false.
                        val outcome = synchronized(coordinator.lock) {
                            if (coordinator.currentState().generation != requestId) null else task.invoke()
                        } as Boolean?
                        if (outcome != null) {
                            result = outcome
                        }
                    } catch (e: Throwable) {
                        // Fatal VM errors and ThreadDeath are rethrown; any other failure is
                        // logged and leaves the answer false.
                        if (e is VirtualMachineError || e is ThreadDeath) {
                            throw e
                        }
                        LogUtils.logFailure(e, "return notification failed: ", "keva-phone-ipc")
                    }
                }
                result
            }
            // Answers true only when the availability's blocker is RECOVERING; p1 is ignored.
            5 -> (p2 as PhoneUseAvailability).blocker == PhoneBlocker.RECOVERING
            6 -> Unit
            // Case 6 ignores both arguments, and case 7 returns p1 as a Boolean and ignores p2.
            7 -> p1 as Boolean
            // Cases 8 and 9 both add element p2 to context p1 through its plus operator.
            8 -> (p1 as CoroutineContext).plus(p2 as ContextElement)
            9 -> (p1 as CoroutineContext).plus(p2 as ContextElement)
            10 -> {
                val key = p1 as TaskTurnKey
                val pendingKind = p2 as PendingKind
                val appConversationId = key.appConversationId
                // Only INCOMPLETE pending work refreshes the connection state; other kinds return
                // without doing anything.
                if (pendingKind == PendingKind.INCOMPLETE) {
                    // The runtime is looked up only while a monitor exists; otherwise
                    // applyConnectionState receives null.
                    val hostRuntime = if (PhoneUseMonitor.monitor != null) PhoneIpcHost.runtime else null
                    val record = hostRuntime?.findSession(CommandDispatchInfo.ENGINE, appConversationId, false)
                    PhoneUseMonitor.applyConnectionState(record)
                }
                Unit
            }
            // Ignores p2 and adds one to p1, so 4 gives 5.
            11 -> (p1 as Int) + 1
            // Both Ints go to sendSignal in the order received, and its return value becomes the
            // result; case 14 passes its two Ints to killProcess the same way.
            12 -> PhoneServerProcessGroup.sendSignal(
                p1 as Int,
                p2 as Int,
            )
            13 -> PhoneServerSession.compareSessions(p1 as String?, p2 as String?)
            14 -> PhoneServerUi.killProcess(
                p1 as Int,
                p2 as Int,
            )
            // Elements that are not ThreadContextElement leave the accumulator unchanged. A non-Int
            // accumulator counts as 1, so the first tracked element gives 2. A count of 0 returns
            // the element itself.
            15 -> if (p2 is ThreadContextElement<*>) {
                val count = p1 as? Int ?: 1
                if (count == 0) p2 else count + 1
            } else {
                p1
            }
            // Keeps the first ThreadContextElement seen and ignores any later ones.
            16 -> (p1 as ThreadContextElement<*>?) ?: (p2 as? ThreadContextElement<*>)
            // The fold state (kotlinx's internal ThreadState) passes through unchanged.
            else -> p1
        }
    }
}

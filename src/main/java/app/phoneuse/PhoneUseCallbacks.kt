/*
 * Implements many small one-argument functions in a single class, each chosen by the integer kind
 * passed to the constructor and each casting its argument to the type its branch expects. The
 * branches cover phone-use snapshot transitions, string and hex formatting, reading shell output,
 * JSON encoding of file entries, and side effects such as stopping a task or retiring an overlay.
 * Passing an argument of the wrong type for the kind fails with a ClassCastException. Every kind
 * outside 0 to 28 is treated as an mDNS discovery error.
 */
package app.phoneuse

import android.net.nsd.NsdManager
import android.util.Log
import app.adb.transport.SocketStreams
import app.adb.transport.SocketTransport
import app.adb.transport.StopReason
import kotlin.coroutines.CoroutineContext.Element as ContextElement
import app.device.AppUtils
import kotlinx.coroutines.CoroutineDispatcher as ElementHolder
import app.notice.PhoneOverlayController
import app.notice.PhoneOverlayOwner
import app.phoneuse2.PhoneInterruptionRecord
import app.phoneuse2.HttpStatus
import app.phoneuse2.PhoneIpcHost
import app.phoneuse2.toJsonString as jsonString
import app.runtime.ServiceHolder
import app.task.TaskTurnKey
import adb.filesync.PhoneFileEntry
import adb.filesync.PhoneShellException
import com.bririlor.bririlor.phoneuse.adb.AdbError
import com.bririlor.bririlor.phoneuse.adb.AdbIdentity
import com.bririlor.bririlor.phoneuse.adb.AdbMdns
import keva.protocol.Frame
import keva.protocol.FrameType
import java.io.ByteArrayOutputStream
import java.net.Socket

// One callback class shared by many call sites; [kind] selects the behaviour.
class PhoneUseCallbacks(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> (p1 as PhoneUseSnapshot).copyWith(
            identityStatus = PairingState2.REVOKED,
            connectionStatus = ServiceState.FAILED,
            failureCode = FailureReason2.PAIRING_FAILED,
        )
        1 -> (p1 as PhoneUseSnapshot).copyWith(
            identityStatus = PairingState2.PAIRED,
            connectionStatus = ServiceState.CONNECTING,
            helperStatus = SelfTestState.CHECKING,
            failureCode = FailureReason2.NONE,
        )
        2 -> (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.WAITING_FOR_WIFI)
        3 -> (p1 as PhoneUseSnapshot).copyWith(
            connectionStatus = ServiceState.NEEDS_NETWORK_APPROVAL,
            failureCode = FailureReason2.NETWORK_UNTRUSTED,
        )
        4 -> (p1 as PhoneUseSnapshot).copyWith(
            privacyNoticeAccepted = true,
            failureCode = FailureReason2.NONE,
        )
        // Everything else is kept and only the failure reason is recomputed from the
        // prerequisites.
        5 -> (p1 as PhoneUseSnapshot).let { state ->
            state.copyWith(
                failureCode = ForegroundHelperProvider.resolveStatus(state.prerequisites, true),
            )
        }

        // Renders a pair as first=second, using each value's string form.
        6 -> (p1 as Pair<*, *>).let { (first, second) -> "$first=$second" }
        7 -> ServiceHolder.transport.currentKey(p1 as String)
        8 -> ServiceHolder.transport.currentKey(p1 as String)
        9 -> ServiceHolder.transport.currentKey(p1 as String)
        // Drains the stream into memory in reads of up to 8192 bytes and decodes it as UTF-8.
        // Before each write it throws if the total would exceed 65536 bytes, so 65000 buffered
        // plus a 1000-byte read fails, while exactly 65536 is allowed.
        10 -> {
            val channel = p1 as SocketStreams
            val stream = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            val input = channel.input
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (stream.size() + read > 65536) {
                    throw PhoneShellException(
                        HttpStatus.DEVICE_FILES_FAILED,
                        "phone shell output exceeded its limit",
                        null,
                    )
                }
                stream.write(buffer, 0, read)
            }
            String(stream.toByteArray(), Charsets.UTF_8)
        }
        // Masks to 0..255 so negative bytes format as two hex digits, e.g. -1 gives ff.
        11 -> String.format("%02x", (p1 as Byte).toInt() and 255)
        // Builds one JSON object by hand: path and type go through jsonString, size, modifiedAt
        // and directory are written raw, and a null type becomes JSON null.
        12 -> (p1 as PhoneFileEntry).let { entry ->
            "{\"path\":${jsonString(entry.path)},\"size\":${entry.size}," +
                "\"modifiedAt\":${entry.modifiedAt},\"type\":${entry.type?.let(::jsonString) ?: "null"}," +
                "\"directory\":${entry.directory}}"
        }
        13 -> (p1 as String).let(::jsonString)
        14 -> {
            PhoneUseMonitor.applyConnectionState(p1 as PhoneInterruptionRecord)
            Unit
        }
        // Blocks the calling thread for the given number of milliseconds and returns Unit.
        15 -> Thread.sleep(p1 as Long)
        16 -> p1
        // Returns the element as a dispatcher, or null when it is some other kind of context
        // element.
        17 -> (p1 as ContextElement) as? ElementHolder
        18 -> (p1 as Frame).type == FrameType.READY
        19 -> SocketTransport(p1 as Socket)
        20 -> (p1 as Frame).type == FrameType.READY
        21 -> (p1 as Byte).toInt().and(255).toString(16).padStart(2, '0')
        // Marks phone use as in progress and stops the runtime's current task, each only when the
        // conversation id matches the repository's agent conversation; nothing happens without a
        // repository instance.
        22 -> {
            val conversationId = p1 as String
            PhoneUseRepository.instance?.let { repository ->
                if (repository.returnCoordinator.agentConversationId == conversationId) {
                    PhoneUseGuard.inProgress.set(true)
                }
                val task = PhoneIpcHost.runtime?.currentTask()
                if (
                    task != null &&
                    repository.returnCoordinator.agentConversationId == conversationId
                ) {
                    PhoneIpcHost.runtime?.stopTask(
                        task.sessionId,
                        task.generation.get(),
                        task.ownerToken,
                        null,
                        StopReason.USER_STOPPED,
                    )
                }
            }
            Unit
        }
        23 -> (p1 as Byte).toInt().and(255).toString(16).padStart(2, '0')
        24 -> {
            val error = p1 as Throwable
            // Only the exception's simple class name is logged, not its message.
            Log.w("TaskStopAction", "notification stop action failed: ${error.javaClass.simpleName}")
            Unit
        }
        25 -> {
            val key = p1 as TaskTurnKey
            PhoneOverlayController.current?.retire(
                PhoneOverlayOwner(key.appConversationId, key.clientTurnUuid),
            )
            Unit
        }
        26 -> String.format("%02x", p1 as Byte)
        27 -> AdbIdentity.formatByte(p1 as Byte)
        28 -> AdbMdns.createForManager(p1 as NsdManager)
        else -> AdbMdns.ignoreDiscoverError(p1 as AdbError)
    }
}

package adb.filesync

import app.adb.transport.SocketStreams
import com.bririlor.bririlor.phoneuse.adb.AdbConnection

/** Opens a [SyncSession] over a socket channel (kind 0) or an ADB connection (other kinds) and runs the action on it. */
internal class SyncOpener(
    val action: (Any?) -> Any?,
    val owner: PhoneFileTransfer,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(param: Any?): Any? = when (kind) {
        0 -> {
            val channel = param as SocketStreams
            // The channel path uses the fixed STAT_KEYS feature set instead of features reported
            // by the peer.
            action(SyncSession(owner, channel.input, channel.output, PhoneFileTransfer.STAT_KEYS))
        }

        else -> {
            val connection = param as AdbConnection
            val stream = connection.openService("sync:", true)
            // The connection and stream are closed even if the action throws; the connection is
            // closed first.
            try {
                action(
                    SyncSession(owner, stream.inputStream(), stream.outputStream(),
                        connection.peerFeatures)
                )
            } finally {
                connection.close()
                stream.close()
            }
        }
    }
}

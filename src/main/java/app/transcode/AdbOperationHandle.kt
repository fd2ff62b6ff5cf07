package app.transcode

import app.adb.transport.PhoneHost
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import java.io.Closeable
import java.util.concurrent.ScheduledFuture

/** Holds an [AdbOperation] together with the resources tied to it. */
internal class AdbOperationHandle(
    val id: Long,
    val operation: AdbOperation,
    val closeable: Closeable,
    val host: PhoneHost,
    val future: ScheduledFuture<*>,
)

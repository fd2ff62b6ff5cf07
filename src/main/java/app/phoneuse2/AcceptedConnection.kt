package app.phoneuse2

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** One client connection of the phone IPC [server]: its socket, its response watchdog and whether it closed. */
class AcceptedConnection(val socket: Any, val server: PhoneIpcServer2) {
    val writeTimeout = AtomicReference<ScheduledFuture<*>?>(null)
    val closed = AtomicBoolean(false)
}

/*
 * Packs two unrelated jobs into one no-argument function, picked by which public constructor built
 * it. Built with a LocalDnsServer and a generation, it checks resolution through the server's
 * executor and sends one query to a loopback UDP port, then logs a dns_probe event. Built with a
 * keep-alive service and a result, it updates KeepAliveState and the saved skip reason.
 */
package app.runtime

import android.os.SystemClock
import com.bririlor.bririlor.BririlorKeepAliveService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * kind selects the branch in invoke (0 for the DNS probe, anything else for the keep-alive
 * result), value holds the generation or the result, and target is cast back to its type on use.
 */
class ProbeTask private constructor(
    private val kind: Int,
    private val value: Int,
    private val target: Any,
) : () -> Unit {
    constructor(result: Int, target: BririlorKeepAliveService) : this(1, result, target)
    constructor(target: LocalDnsServer, generation: Int) : this(0, generation, target)

    override fun invoke() {
        when (kind) {
            0 -> {
                val target = target as LocalDnsServer
                val startTime = SystemClock.elapsedRealtime()
                var anyOk = false
                try {
                    // Each check waits at most 500 ms; a timeout, failure or non-true answer
                    // leaves its flag false, and errors are swallowed so the next check and the
                    // report still run.
                    val responded: Any? = target.abortingExecutor.submit<Boolean>(SystemCheckTask())
                        .get(500, TimeUnit.MILLISECONDS)
                    anyOk = (responded as Boolean)
                } catch (_: Throwable) {
                }
                var bridgeOk = false
                try {
                    bridgeOk = DatagramSocket().use { socket ->
                        socket.soTimeout = 500
                        val query = LocalDnsServer.buildQuery("example.com")
                        val server = InetAddress.getByName("127.0.0.1")
                        socket.send(DatagramPacket(query, query.size, server, 5354))
                        val response = DatagramPacket(ByteArray(512), 512)
                        socket.receive(response)
                        // A usable reply carries at least a full 12-byte DNS header
                        response.length >= 12
                    }
                } catch (_: Throwable) {
                }
                // Only report if no newer probe has been started meanwhile
                if (target.queryCounter.get() == value) {
                    // Latency is capped at 1100 ms, so a run taking 1300 ms is logged as 1100.
                    val attributes = mapOf(
                        "targetClass" to "fixed_connectivity_probe",
                        "systemOk" to anyOk,
                        "localBridgeOk" to bridgeOk,
                        "latencyMs" to (SystemClock.elapsedRealtime() - startTime).coerceAtMost(1100L)
                    )
                    target.logEvent("info", "dns_probe", attributes)
                    return Unit
                }
                return Unit
            }
            else -> {
                val target = target as BririlorKeepAliveService
                // Any result other than 1 is treated as a failed foreground start.
                if (value == 1) {
                    val lock = KeepAliveState.lock
                    // Flag and reason change together under the shared lock; listeners are
                    // notified in finally, so they hear of readiness even if clearing the saved
                    // reason throws.
                    synchronized(lock) {
                        KeepAliveState.ready = true
                        KeepAliveState.lastSkipReason = null
                    }
                    try {
                        val prefs = target.applicationContext.getSharedPreferences("bririlor_keepalive", 0)
                        val editor = prefs
                            .edit()
                            .remove("keepalive_last_skip_reason")
                        editor.apply()
                    } finally {
                        KeepAliveState.notifyListeners()
                    }
                } else {
                    KeepAliveState.recordSkipReason(target, "start_foreground_failed")
                }
                return Unit
            }
        }
    }
}

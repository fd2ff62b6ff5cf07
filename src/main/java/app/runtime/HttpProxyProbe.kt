/*
 * Finds an HTTP proxy. Kinds 0 and 1 ask the proxy environment for a network proxy. Any other kind
 * probes local ports in order, sending a CONNECT request and checking the reply's status line. All
 * ports share one 3-second budget. The first accepted port comes back as a discovered proxy;
 * otherwise the result is null.
 */
package app.runtime

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.galretec.egress.EgressProxy
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

private const val LOCAL_PROBE_BUDGET_MS = 3000L

class HttpProxyProbe(val manager: ProxyEnvironment, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0, 1 -> manager.findNetworkProxy(systemOnly = false)
        else -> run probe@{
            val start = SystemClock.elapsedRealtime()
            val deadline = start + LOCAL_PROBE_BUDGET_MS
            for (port in ProxyEnvironment.proxyPorts) {
                // Stops before the next port once the shared budget is spent, and logs the elapsed
                // time.
                if (deadline - SystemClock.elapsedRealtime() <= 0L) {
                    Log.i(
                        "NetworkEnv",
                        "local HTTP probe budget exhausted " +
                            "(elapsedMs=${SystemClock.elapsedRealtime() - start}, budgetMs=$LOCAL_PROBE_BUDGET_MS)",
                    )
                    return@probe null
                }
                // The check sits inside the loop, so it throws only when some port is reached with
                // budget left.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw IllegalStateException("HTTP proxy probe must not run on the main thread")
                }
                // Each connect waits at most 400 ms and never past the deadline: with 250 ms left,
                // the timeout is 250.
                val connectTimeout = minOf(400L, deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L).toInt()
                if (connectTimeout > 0) {
                    val accepted = try {
                        Socket().use { socket ->
                            socket.connect(InetSocketAddress("127.0.0.1", port), connectTimeout)
                            val outputStream = socket.getOutputStream()
                            outputStream.write(
                                "CONNECT example.com:443 HTTP/1.1\r\nHost: example.com:443\r\n\r\n"
                                    .toByteArray(Charsets.UTF_8),
                            )
                            outputStream.flush()
                            // The reply read waits at most 1.5 s, capped by the budget left. With
                            // none left, the port counts as not accepted.
                            val readTimeout =
                                minOf(1500L, deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L).toInt()
                            if (readTimeout <= 0) {
                                return@use false
                            }
                            socket.soTimeout = readTimeout
                            val statusLine =
                                BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine()
                            // A reply that comes after the deadline is rejected even if its status
                            // line would pass.
                            statusLine != null &&
                                deadline - SystemClock.elapsedRealtime() > 0L &&
                                EgressProxy.SUCCESS_STATUS_LINE.containsMatchIn(statusLine)
                        }
                    } catch (e: IOException) {
                        // Connect and read failures, timeouts included, move on to the next port.
                        false
                    }
                    if (accepted) {
                        return@probe DiscoveredProxy("127.0.0.1", port, "", "probe")
                    }
                }
            }
            val elapsedMs = SystemClock.elapsedRealtime() - start
            // Logs when the ports ran out at or after the budget without the early exit above.
            if (elapsedMs >= LOCAL_PROBE_BUDGET_MS) {
                Log.i("NetworkEnv", "local HTTP probe budget exhausted (elapsedMs=$elapsedMs, budgetMs=$LOCAL_PROBE_BUDGET_MS)")
            }
            null
        }
    }
}

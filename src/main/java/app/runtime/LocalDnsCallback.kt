/*
 * A single callback type whose tag picks the event it reports for a DnsProber. Most tags log the
 * received Throwable under "LocalDnsServer", and only when the server is debuggable. Tags 2 and 3
 * instead report pool saturation along with the queue's current depth.
 */
package app.runtime

class LocalDnsCallback(
    val server: DnsProber,
    // Selects which failure or pool event this callback reports.
    val tag: Int
) : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? {
        // Tags 2 and 3 expect an Int drop count, and every other tag casts its argument to
        // Throwable. A mismatched argument therefore throws ClassCastException, even when logging
        // is off.
        when (tag) {
                    0 -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "legacy resolver leg failed: ", e)
                    }
                    1 -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "public DNS leg failed: ", e)
                    }
                    // The "handle" pool maps to queryPool, and the "public" pool (tag 3) maps to
                    // fallbackQueryPool.
                    2 ->
                        server.reportPoolSaturated(pool = "handle", queueDepth = server.queryPool.queue.size, droppedCount = it as Int)
                    3 ->
                        server.reportPoolSaturated(pool = "public", queueDepth = server.fallbackQueryPool.queue.size, droppedCount = it as Int)
                    4 -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "dns probe failed: ", e)
                    }
                    5 -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "handle crashed (isolated): ", e)
                    }
                    6 -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "public DNS leg dispatch failed: ", e)
                    }
                    7 -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "system leg answer failed: ", e)
                    }
                    else -> {
                        val e = it as Throwable
                        if (server.debuggable) android.util.Log.w("LocalDnsServer", "system leg error path failed: ", e)
                    }
                }
        // Always returns Unit.
        return Unit
    }
}

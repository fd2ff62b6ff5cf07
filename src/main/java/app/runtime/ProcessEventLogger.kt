/*
 * The untyped arguments are cast to the types each kind expects, so an argument of the wrong type
 * throws ClassCastException before anything is logged.
 */
package app.runtime

// Forwards events to `AgentSession.logEvent`. Kind 0 logs a sent process
// signal with a `signal`/`target` payload; other kinds forward level, event
// and fields as given.
internal class ProcessEventLogger(private val host: AgentSession, private val kind: Int) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (kind) {
            0 -> {
                // A null pid stays null; otherwise toInt narrows the Long to an Int.
                val pid = (p1 as Long?)?.toInt()
                val target = p2 as String
                val signalNumber = p3 as Int
                // Only 2, 9 and 15 get names; any other number, for example 3, is logged as SIG_3.
                val signal = when (signalNumber) {
                    2 -> "SIGINT"
                    9 -> "SIGKILL"
                    15 -> "SIGTERM"
                    else -> "SIG_$signalNumber"
                }
                host.logEvent(
                    severity = "info",
                    message = "process_signal_sent",
                    pid = pid,
                    payload = mapOf("signal" to signal, "target" to target),
                )
            }
            else -> {
                // The Map cast checks only that the value is a Map, not its key and value types.
                @Suppress("UNCHECKED_CAST")
                host.logEvent(
                    severity = p1 as String,
                    message = p2 as String,
                    payload = p3 as Map<String, Any?>,
                )
            }
        }
    }
}

/*
 * Adapts platform DnsResolver replies into a ResolveCallback: answers run through
 * RuntimeSupport.runGuarded with a failure handler, while errors deliver an empty list directly.
 */
package app.runtime

import android.net.DnsResolver
import app.diagnostics.DiagnosticsRecorder

class SystemDnsCallback(
    val owner: LocalDnsServer,
    val callback: ResolveCallback,
) : DnsResolver.Callback<List<java.net.InetAddress>> {

    override fun onAnswer(answerList: List<java.net.InetAddress>, rcode: Int) {
        RuntimeSupport.runGuarded(
            tag = "localdns_system_leg_answer",
            onFailure = LocalDnsCallback(owner, 7),
            action = SwitchCallback(5, callback, answerList),
        )
    }

    override fun onError(error: DnsResolver.DnsException) {
        // An error still reaches the callback as an empty list; a non-fatal throw is recorded and
        // passed to this handler, whose own non-fatal failure is only recorded, while fatal errors
        // are recorded as crashes and rethrown.
        val f = LocalDnsCallback(owner, 8)
        try {
            callback(emptyList())
        } catch (t: Throwable) {
            if (RuntimeSupport.isFatalError(t)) {
                DiagnosticsRecorder.recordCrash(t, "localdns_system_leg_error", null)
                throw t
            }
            DiagnosticsRecorder.recordCaught("localdns_system_leg_error", t)
            try {
                f.invoke(t)
            } catch (t2: Throwable) {
                if (RuntimeSupport.isFatalError(t2)) {
                    DiagnosticsRecorder.recordCrash(t2, "localdns_system_leg_error", null)
                    throw t2
                }
                DiagnosticsRecorder.recordCaught("localdns_system_leg_error", t2)
            }
        }
    }
}

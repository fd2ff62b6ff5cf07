/*
 * Starts the public-resolver leg of one raced DNS lookup, sharing that lookup's done flag, lock,
 * result slot, latch, counter and leg count. Mode 0 runs a mode-1 copy of itself through
 * runGuarded, with the localdns_public_leg_dispatch label and a LocalDnsCallback. Mode 1 queues a
 * PreparedJob on queryExecutor and sends its answers to a variant-1 ResolveCallback.
 */
package app.runtime

import app.diagnostics.ErrorReporter
import app.diagnostics.report
import app.runtime.RuntimeSupport.runGuarded
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class DispatchTask2(
    private val server: LocalDnsServer,
    private val host: String,
    private val done: AtomicBoolean,
    private val lock: Any,
    private val stateRef: Ref.BooleanRef,
    private val resultRef: Ref.ObjectRef<List<ByteArray>?>,
    private val latch: CountDownLatch,
    private val counter: AtomicInteger,
    private val legCount: Int,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Any mode other than 0 behaves as mode 1.
        when (mode) {
            0 -> runGuarded(
                "localdns_public_leg_dispatch",
                LocalDnsCallback(server, 6),
                DispatchTask2(
                    server,
                    host,
                    done,
                    lock,
                    stateRef,
                    resultRef,
                    latch,
                    counter,
                    legCount,
                    1,
                ),
            )
            else -> {
                // Submit the public-resolver leg; a failed submission reports an empty answer.
                val callback = ResolveCallback(
                    done,
                    lock,
                    stateRef,
                    resultRef,
                    latch,
                    counter,
                    legCount,
                    1,
                )
                try {
                    server.queryExecutor.execute(PreparedJob(server, callback, host, 0))
                } catch (tw: Throwable) {
                    // Fatal VM errors are reported and rethrown rather than absorbed.
                    if (tw is VirtualMachineError || tw is ThreadDeath) {
                        ErrorReporter.report(tw, "localdns_public_submit", null)
                        throw tw
                    }
                    // Any other submission failure still gives this leg an answer, an empty one.
                    callback.invoke(emptyList())
                }
            }
        }
    }
}

/*
 * Passes one resolver leg's address list to LocalDnsServer.onResolverResult, along with the state
 * a DNS lookup shares between its legs: done flag, lock, result slot, latch, counter and leg
 * count. The variant only sets the final flag: 0 passes true and any other value passes false.
 * DnsQueryTask builds the system leg with 0, and DispatchTask2 builds the public leg with 1.
 */
package app.runtime

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class ResolveCallback(
    private val done: AtomicBoolean,
    private val lock: Any,
    private val stateRef: Ref.BooleanRef,
    private val resultRef: Ref.ObjectRef<List<ByteArray>?>,
    private val latch: CountDownLatch,
    private val counter: AtomicInteger,
    private val legCount: Int,
    private val variant: Int,
) : (List<ByteArray>) -> Unit {
    override fun invoke(ips: List<ByteArray>) {
        // The forwarder below passes done as responseSeen, stateRef as finished, counter as
        // failures and legCount as total.
        when (variant) {
            0 -> LocalDnsServer.onQueryResult(
                done,
                lock,
                stateRef,
                resultRef,
                latch,
                counter,
                legCount,
                ips,
                true,
            )
            else -> LocalDnsServer.onQueryResult(
                done,
                lock,
                stateRef,
                resultRef,
                latch,
                counter,
                legCount,
                ips,
                false,
            )
        }
    }
}

/** The resolver result as this callback names it ([LocalDnsServer.onResolverResult]). */
private fun LocalDnsServer.Companion.onQueryResult(
    responseSeen: AtomicBoolean,
    lock: Any,
    finished: Ref.BooleanRef,
    result: Ref.ObjectRef<List<ByteArray>?>,
    latch: CountDownLatch,
    failures: AtomicInteger,
    total: Int,
    answers: List<ByteArray>,
    sawResponse: Boolean,
) = onResolverResult(responseSeen, lock, finished, result, latch, failures, total, answers, sawResponse)

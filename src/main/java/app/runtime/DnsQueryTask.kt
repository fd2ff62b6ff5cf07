/*
 * Answers one UDP DNS request. parseAndBuildResponse reads the first question and resolves
 * A-queries from a 30 s cache or through a system leg. For dotted names outside
 * localDomainSuffixes, that leg is raced with a public leg. Both legs share one lock, latch,
 * counter and result slot, and the caller waits up to 1,200 ms. It then updates queryStats, may
 * log a summary or a timeout, and builds the reply that invoke sends. A request that cannot be
 * parsed yields null and gets no reply.
 */
package app.runtime

import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.util.Log
import app.diagnostics.ErrorReporter
import app.diagnostics.report
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class DnsQueryTask(
    private val server: LocalDnsServer,
    private val request: ByteArray,
    private val socket: DatagramSocket,
    private val clientAddress: InetAddress,
    private val clientPort: Int,
) : () -> Unit {
    override fun invoke() {
        // Null means the request could not be parsed, and it is dropped.
        val response = parseAndBuildResponse(server, request) ?: return
        try {
            val out = DatagramPacket(response, response.size, clientAddress, clientPort)
            socket.send(out)
        } catch (e: Throwable) {
            // Fatal VM errors are reported and rethrown. Other send failures are logged only while
            // the server runs, is debuggable and the socket is still open.
            if (e is VirtualMachineError || e is ThreadDeath) {
                ErrorReporter.report(e, "localdns_reply", null)
                throw e
            }
            if (server.running.get() && server.debuggable && !socket.isClosed) Log.d("LocalDnsServer", "reply send failed: ${e.message}")
        }
    }
}

/**
 * Returns the reply, or null if the header is under 12 bytes, QDCOUNT is 0, a label byte has
 * either top bit set or overruns the buffer, or QTYPE and QCLASS do not fit.
 */
private fun parseAndBuildResponse(server: LocalDnsServer, request: ByteArray): ByteArray? {
    val length = request.size
    // Needs the full 12-byte header and at least one question.
    if (length < 12 || (((request[4].toInt() and 0xff) shl 8) or (request[5].toInt() and 0xff)) < 1) return null

    // Read the first question's name; compression pointers are rejected.
    val name = StringBuilder()
    var offset = 12
    while (offset < length) {
        val label = request[offset].toInt()
        val labelLength = label and 0xff
        if (labelLength == 0) {
            offset++
            break
        }
        if ((label and 0xc0) != 0) return null
        val start = offset + 1
        if (start + labelLength > length) return null
        if (name.length > 0) name.append('.')
        name.append(String(request, start, labelLength, Charsets.UTF_8))
        offset += labelLength + 1
    }
    // QTYPE and QCLASS follow the name.
    val questionEnd = offset + 4
    // Example: a.b encoded as 1 a 1 b 0 from offset 12 leaves offset at 17, so questionEnd is 21.
    // A name with no zero label ends past the buffer and fails here.
    if (questionEnd > length) return null
    val qtype = ((request[offset].toInt() and 0xff) shl 8) or (request[offset + 1].toInt() and 0xff)
    val host = name.toString()

    // A-queries for dotted names outside the system-only list also race the public leg.
    var race = false
    if (qtype == 1 && host.isNotEmpty() && host.contains('.')) {
        val lower = host.lowercase(Locale.ROOT)
        race = LocalDnsServer.localDomainSuffixes.none { lower.endsWith(it) }
    }

    val startedAt = SystemClock.elapsedRealtime()
    val result = run lookup@{
        // Non-A queries and an empty name skip resolution. The empty list then yields NOERROR for
        // non-A types and NXDOMAIN for an A-query.
        if (qtype != 1 || host.isEmpty()) return@lookup LookupResult(emptyList(), false)
        synchronized(server.responseCache) {
            val cached = server.responseCache[host]
            // Expired entries are ignored but stay in the map until overwritten.
            if (cached != null && cached.expiresAt > SystemClock.elapsedRealtime()) {
                return@lookup LookupResult(cached.ipv4, false)
            }
        }
        val signal = CancellationSignal()
        val lock = Any()
        val resultRef = Ref.ObjectRef<List<ByteArray>?>()
        val stateRef = Ref.BooleanRef()
        val latch = CountDownLatch(1)
        val legCount = if (race) 2 else 1
        val counter = AtomicInteger(0)
        val done = AtomicBoolean(false)
        val delayPublic = server.delayPublicLeg
        val onSystemAnswer = ResolveCallback(done, lock, stateRef, resultRef, latch, counter, legCount, 0)

        var submitted = false
        // On API 29 and above, the system leg uses DnsResolver and can be cancelled through
        // signal. Any exception there falls back to legacyExecutor.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                DnsResolver.getInstance().query(
                    null,
                    host,
                    DnsResolver.TYPE_A,
                    DnsResolver.FLAG_EMPTY,
                    server.resolverExecutor,
                    signal,
                    ResolverAnswerCallback(server, onSystemAnswer),
                )
                submitted = true
            } catch (e: Exception) {
                if (server.debuggable) {
                    Log.w("LocalDnsServer", "DnsResolver unavailable, InetAddress fallback: " + e.message)
                }
            }
        }
        if (!submitted) {
            try {
                server.legacyExecutor.execute(PreparedJob(server, host, onSystemAnswer, 1))
            } catch (e: Throwable) {
                if (e is VirtualMachineError || e is ThreadDeath) {
                    ErrorReporter.report(e, "localdns_legacy_submit", null)
                    throw e
                }
                // If the legacy job cannot be queued, the system callback is given an empty list
                // so this leg still reports.
                onSystemAnswer.invoke(emptyList())
            }
        }

        if (race) {
            // With delayPublicLeg set, the public leg is scheduled 200 ms later. If scheduling
            // throws, it runs at once instead.
            val delayMs = if (delayPublic) 200L else 0L
            val publicLeg = DispatchTask2(server, host, done, lock, stateRef, resultRef, latch, counter, legCount, 0)
            if (delayMs <= 0L) {
                publicLeg.invoke()
            } else {
                try {
                    server.scheduler.schedule(Runnable { publicLeg.invoke() }, delayMs, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    publicLeg.invoke()
                }
            }
        }

        // answered is false when the 1,200 ms deadline passes, which marks the result timedOut.
        // The system query is cancelled either way.
        val answered = latch.await(DNS_DEADLINE_MS, TimeUnit.MILLISECONDS)
        signal.cancel()
        // When no leg set done, later queries start the public leg without the delay.
        if (!done.get()) server.delayPublicLeg = false
        val ipv4 = synchronized(lock) { resultRef.element }
        // Any non-null result, even an empty list, is cached for 30 s.
        if (ipv4 != null) {
            synchronized(server.responseCache) {
                server.responseCache[host] = CacheEntry(ipv4, SystemClock.elapsedRealtime() + DNS_RESPONSE_CACHE_TTL_MS)
            }
        }
        LookupResult(ipv4 ?: emptyList(), !answered)
    }

    val ipv4 = result.ipv4
    val elapsed = SystemClock.elapsedRealtime() - startedAt
    val stats = server.queryStats
    val empty = ipv4.isEmpty()
    val timedOut = result.timedOut
    val summary = synchronized(stats) {
        if (!empty) stats.answered++ else stats.unanswered++
        if (timedOut) stats.timeouts++
        val latencies = stats.latencies
        // Keeps the last 64 latencies, and a negative elapsed time is stored as 0.
        if (latencies.size == 64) latencies.removeFirst()
        latencies.addLast(if (elapsed >= 0L) elapsed else 0L)
        // Once 16 queries have been counted, a summary is taken under the same lock and logged
        // after the lock is released.
        if (stats.answered + stats.unanswered >= SUMMARY_THRESHOLD) stats.summary() else null
    }
    if (summary != null) server.logEvent("info", "dns_query_summary", summary)
    if (result.timedOut) {
        val route = if (race) "race" else "system"
        server.logEvent(
            "warn",
            "dns_query_timeout",
            mapOf(
                Pair("route", route),
                Pair("budgetMs", DNS_DEADLINE_MS),
                Pair("networkEpoch", server.networkEpoch.get()),
            ),
        )
    }

    // An A-query without addresses is answered with NXDOMAIN.
    val nxdomain = qtype == 1 && ipv4.isEmpty()
    // questionEnd already covers the header, and each A record adds 16 bytes, so two addresses
    // after a question ending at 21 fill 53 bytes.
    val out = ArrayList<Byte>(ipv4.size * 16 + questionEnd + 16)
    val zero: Byte = 0
    val one: Byte = 1
    out.add(request[0])
    out.add(request[1])
    // Sets QR and keeps only the client's RD bit. The next byte sets RA with RCODE 3 (NXDOMAIN) or
    // 0.
    out.add(((request[2].toInt() and 1) or 0x80).toByte())
    out.add(((if (nxdomain) 3 else 0) or 0x80).toByte())
    // QDCOUNT is 1 and only the first question is echoed. ANCOUNT is the address count, and
    // NSCOUNT and ARCOUNT are 0.
    out.add(zero)
    out.add(one)
    val size = ipv4.size
    out.add((size ushr 8).toByte())
    out.add((size and 0xff).toByte())
    out.add(zero)
    out.add(zero)
    out.add(zero)
    out.add(zero)
    for (i in 12 until questionEnd) {
        out.add(request[i])
    }
    // One A record per address: name pointer to offset 12, class IN, TTL 60.
    for (address in ipv4) {
        out.add(0xC0.toByte())
        out.add(12.toByte())
        out.add(zero)
        out.add(one)
        out.add(zero)
        out.add(one)
        out.add(zero)
        out.add(zero)
        out.add(zero)
        out.add(60.toByte())
        out.add(zero)
        out.add(4.toByte())
        out.add(address[0])
        out.add(address[1])
        out.add(address[2])
        out.add(address[3])
    }
    return out.toByteArray()
}

private const val DNS_DEADLINE_MS: Long = 1_200L
private const val DNS_RESPONSE_CACHE_TTL_MS: Long = 30_000L

private const val SUMMARY_THRESHOLD = 16

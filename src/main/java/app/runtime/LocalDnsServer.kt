/*
 * Runs a local UDP DNS forwarder on port 5354 whose lifecycle is guarded by startLock and the
 * running flag. start binds a reusable socket with up to three attempts, reads the network
 * country, registers a default network callback, then hands the socket to a daemon serve thread;
 * stop undoes these steps and clears the response cache. The companion builds A-record queries,
 * parses A answers and asks upstream resolvers in order within a 500 ms budget. resolverAddresses
 * supplies the active network's IPv4 resolvers ahead of a fallback list that emptyCountry selects,
 * and several bounded executors back the query legs.
 */
package app.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import app.diagnostics.DiagnosticsManager
import app.phoneuse.NetworkCallbackListener
import app.net.NetworkInspector
import app.state.StateCell
import app.support.ActionHolder
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * The constructor binds nothing; it only reads system services and builds the executors, and the
 * companion's start keeps one instance in shared.
 */
class LocalDnsServer(context: Context) {
    /**
     * Set only after a successful bind in start, and cleared by stop or by a failed attempt;
     * isRunning treats a null or closed socket as not running.
     */
    @Volatile var socket: DatagramSocket? = null
    @Volatile var serverThread: Thread? = null
    @Volatile var defaultNetworkCallback: NetworkCallbackListener? = null
    @Volatile var networkMonitor: NetworkMonitor? = null
    /** [networkMonitor] as the network callback reads it. */
    var networkCell: StateCell?
        get() = networkMonitor
        set(value) { networkMonitor = value }

    val appContext = context.applicationContext
    val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    @JvmField
    val debuggable = (appContext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Raised before the bind attempts and lowered only when all of them fail; stop never lowers
     * it, so isRunning also checks the socket and the thread.
     */
    val running = AtomicBoolean(false)
    val startLock = Any()
    val networkLock = Any()

    val queryCounter = AtomicInteger(0)
    /**
     * Starts true and is set true again by every refreshCountry call.
     */
    @Volatile var countryChecked = true

    // Worker pools; they live for the process lifetime and are never shut down here.
    val queryPool = ThreadPoolExecutor(
        6, 6, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadNameFactory(1),
        LocalDnsRejectionHandler(this, 0),
    )
    /**
     * The same executor is exposed to the query legs as legacyExecutor.
     */
    val serialExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(ThreadNameFactory(2))
    /**
     * The same executor is exposed to the query legs as resolverExecutor.
     */
    val callbackExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(ThreadNameFactory(3))
    val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(ThreadNameFactory(4))

    // Single worker with a one-slot queue; extra submissions go to LocalDnsDropPolicy.
    val singleQueryExecutor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        ThreadNameFactory(5),
        LocalDnsDropPolicy(),
    )

    // Submissions beyond the worker and queue capacity throw RejectedExecutionException.
    val abortingExecutor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        ThreadNameFactory(6),
        ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * Has the same shape as queryPool (six threads, 64 queued tasks), but rejections reach
     * LocalDnsRejectionHandler with kind 1 instead of 0; it is exposed as queryExecutor.
     */
    val fallbackQueryPool = ThreadPoolExecutor(
        6, 6, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadNameFactory(7),
        LocalDnsRejectionHandler(this, 1),
    )

    /**
     * These hold LocalDnsCallback actions of kinds 2 and 3, the same callback class that
     * onLegacyLegFailure and onPublicLegFailure invoke with kinds 0 and 1.
     */
    @JvmField

    val handleTripwire = ActionHolder(LocalDnsCallback(this, 2))
    @JvmField
    val publicLegTripwire = ActionHolder(LocalDnsCallback(this, 3))

    /**
     * A plain HashMap with no locking of its own; stop clears it while holding the map's monitor.
     */
    val responseCache = ResponseCache()

    // Cleared once a system leg misses its deadline; resetUpstreams sets it again.
    @Volatile var delayPublicLeg = true

    // The pools and counters under the names the query legs use.
    val resolverExecutor: ExecutorService get() = callbackExecutor
    val legacyExecutor: ExecutorService get() = serialExecutor
    val queryExecutor: ThreadPoolExecutor get() = fallbackQueryPool
    /**
     * This is the same AtomicInteger as queryCounter under a second name.
     */
    val networkEpoch: AtomicInteger get() = queryCounter
    val verboseLogging: Boolean get() = debuggable
    val queryStats = DnsQueryStats()

    companion object {
        // Bind attempts in start are separated by a fixed 100 ms sleep with none after the last,
        // so a full failure spends about 200 ms sleeping.
        private const val MAX_RETRIES = 3
        private const val INITIAL_RETRY_MS = 100L

        val placeholderServers = listOf("", "")
        // These are appended after the active network's resolvers unless emptyCountry is set.
        val publicDnsServers = listOf("8.8.8.8", "1.1.1.1")

        val localDomainSuffixes = listOf(
            ".local", ".localhost", "", ".home", ".home.arpa", ".internal",
        )

        // Read and written under the companion's monitor in start.
        @Volatile private var shared: LocalDnsServer? = null

        /** Starts the process's one forwarder on 127.0.0.1:5354, creating it on first use. */
        fun start(context: Context): LocalDnsServer {
            // The instance is created under the companion's monitor so two callers cannot build
            // two servers; start runs outside that monitor and relies on startLock instead.
            val server = synchronized(this) { shared ?: LocalDnsServer(context).also { shared = it } }
            server.start()
            return server
        }

        // The system leg's InetAddress fallback: IPv4 answers of host go to callback.
        fun dispatchLegacy(callback: ResolveCallback, host: String) {
            SwitchCallback(2, host, callback).invoke()
        }

        fun onNetworkChanged(owner: LocalDnsServer, event: String) {
            RuntimeSupport.runGuarded(
                "localdns_network_callback",
                ResultCallback(2, owner, event),
                SwitchCallback(4, owner, event),
            )
        }

        // Encodes the host name as a DNS question name (length-prefixed labels, zero terminated).
        fun buildQuery(host: String): ByteArray {
            // nextInt(0x10000) gives an id from 0 to 65535, written high byte first, so 0x1A2B
            // becomes 0x1A, 0x2B; the next ten bytes are flags 0x0100, QDCOUNT 1, and zero answer,
            // authority and additional counts.
            val stream = ByteArrayOutputStream()
            // Header: random id, flags 0x0100 (recursion desired), one question, no other records.
            val id = java.util.concurrent.ThreadLocalRandom.current().nextInt(0x10000)
            stream.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // A trailing dot is dropped and empty labels are skipped, so "example.com." encodes as
            // 7 "example" 3 "com" 0, and the whole query comes to 12 + 13 + 4 = 29 bytes.
            for (label in host.trimEnd('.').split('.')) {
                val bytes = label.toByteArray(Charsets.UTF_8)
                if (bytes.isEmpty()) {
                    continue
                }
                stream.write(byteArrayOf(bytes.size.toByte()))
                stream.write(bytes)
            }
            stream.write(0)
            // QTYPE A, QCLASS IN.
            stream.write(byteArrayOf(0, 1, 0, 1))
            return stream.toByteArray()
        }

        // Extracts the IPv4 addresses of all A records in a DNS response.
        fun parseARecords(response: ByteArray): List<ByteArray> {
            // Anything shorter than the 12-byte header yields no addresses.
            if (response.size < 12) {
                return emptyList()
            }
            var offset = 12
            // The counts are big-endian 16-bit values; masking with 0xff undoes sign extension, so
            // bytes 0x00, 0x02 give 2.
            val questionCount = ((response[4].toInt() and 0xff) shl 8) or (response[5].toInt() and 0xff)
            val answerCount = ((response[6].toInt() and 0xff) shl 8) or (response[7].toInt() and 0xff)
            // Each question is a name followed by four bytes of QTYPE and QCLASS.
            repeat(questionCount) {
                offset = skipName(offset, response) + 4
            }
            val addresses = ArrayList<ByteArray>()
            for (index in 0 until answerCount) {
                // An answer is a name, then type (2), class (2), TTL (4) and data length (2), so
                // its data starts ten bytes past the name, with the type at nameEnd and the length
                // at nameEnd + 8.
                val nameEnd = skipName(offset, response)
                val dataStart = nameEnd + 10
                if (dataStart > response.size) {
                    break
                }
                val type = ((response[nameEnd].toInt() and 0xff) shl 8) or (response[nameEnd + 1].toInt() and 0xff)
                val dataLength = ((response[nameEnd + 8].toInt() and 0xff) shl 8) or (response[nameEnd + 9].toInt() and 0xff)
                offset = dataStart + dataLength
                // A record whose data runs past the buffer stops the loop, and the addresses
                // collected so far are returned.
                if (offset > response.size) {
                    break
                }
                // Only type 1 records with four bytes of data count; nameEnd + 11 to nameEnd + 13
                // are dataStart + 1 to dataStart + 3.
                if (type == 1 && dataLength == 4) {
                    addresses.add(
                        byteArrayOf(response[dataStart], response[nameEnd + 11], response[nameEnd + 12], response[nameEnd + 13]),
                    )
                }
            }
            return addresses
        }

        // Records one resolver's outcome; the first non-empty answer, or the last failure, releases the latch.
        fun onResolverResult(
            responseSeen: AtomicBoolean,
            lock: Any,
            finished: Ref.BooleanRef,
            result: Ref.ObjectRef<List<ByteArray>?>,
            latch: CountDownLatch,
            failures: AtomicInteger,
            total: Int,
            answers: List<ByteArray>,
            sawResponse: Boolean,
        ) {
            // responseSeen is set before taking the lock, even when the race is already decided.
            if (sawResponse) {
                responseSeen.set(true)
            }
            synchronized(lock) {
                // Once finished is true, later results are ignored, so this method counts the
                // latch down at most once per shared state.
                if (!finished.element) {
                    if (answers.isNotEmpty()) {
                        finished.element = true
                        result.element = answers
                        latch.countDown()
                        return
                    }
                    // With total 3, two empty results leave the latch closed; the third releases
                    // it with result still null.
                    if (failures.incrementAndGet() >= total) {
                        finished.element = true
                        latch.countDown()
                    }
                    return
                }
            }
        }

        // Asks the resolvers one after another within a shared 500 ms budget; returns the first non-empty answer.
        fun queryResolvers(host: String, servers: ArrayList<InetSocketAddress>): List<ByteArray> {
            // An empty server list returns at once without building a query.
            if (servers.isNotEmpty()) {
                val query = buildQuery(host)
                val deadline = SystemClock.elapsedRealtime() + 500L
                for (address in servers) {
                    // Example: if the first server times out after 350 ms, the second gets the
                    // remaining 150 ms, and any later server is skipped once the budget is spent.
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0L) {
                        break
                    }
                    var udpSocket: DatagramSocket? = null
                    try {
                        udpSocket = DatagramSocket()
                        // The timeout is at least 1 ms, because a socket timeout of 0 means
                        // waiting forever, and at most 350 ms, so one server cannot use up the
                        // whole budget.
                        udpSocket.soTimeout = minOf(remaining.toInt().coerceAtLeast(1), 350)
                        // Connecting means only datagrams from this resolver are received.
                        udpSocket.connect(address)
                        udpSocket.send(DatagramPacket(query, query.size))
                        // Replies longer than 512 bytes are cut to the buffer size before parsing.
                        val buffer = ByteArray(512)
                        val packet = DatagramPacket(buffer, 512)
                        udpSocket.receive(packet)
                        val answers = parseARecords(buffer.copyOfRange(0, packet.length))
                        if (answers.isNotEmpty()) {
                            return answers
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Every exception, such as a receive timeout, moves on to the next server,
                        // and the socket is closed either way.
                        try { udpSocket?.close() } catch (_: Exception) {}
                    }
                }
            }
            return emptyList()
        }

        // Returns the offset just past the encoded name starting at [start].
        fun skipName(start: Int, data: ByteArray): Int {
            // Example: 3 "www" 0 starting at start returns start + 5. A byte with its top two bits
            // set is a compression pointer that ends the name after two bytes. Running off the end
            // can return an offset past the data, which callers check.
            var offset = start
            while (offset < data.size) {
                val length = data[offset].toInt() and 0xff
                if (length == 0) {
                    return offset + 1
                }
                if ((data[offset].toInt() and 0xc0) == 192) {
                    return offset + 2
                }
                offset += length + 1
            }
            return offset
        }
    }

    /**
     * Set by refreshCountry; when true, resolverAddresses uses placeholderServers instead of
     * publicDnsServers.
     */
    @Volatile var emptyCountry = false

    // IPv4 resolvers of the active network first, then the fallback list.
    fun resolverAddresses(): ArrayList<InetSocketAddress> {
        // LinkedHashMap keeps insertion order and drops duplicates, so a network resolver that
        // also appears in the fallback list is asked only once, in its earlier position.
        val servers = LinkedHashMap<String, Unit>()
        try {
            val network = connectivityManager?.activeNetwork
            val linkProperties = if (network != null) connectivityManager?.getLinkProperties(network) else null
            linkProperties?.dnsServers?.filterIsInstance<Inet4Address>()?.forEach { address ->
                address.hostAddress?.let { servers[it] = Unit }
            }
        } catch (_: Exception) {}
        // If reading the link properties throws, only this fallback list remains.
        for (host in if (emptyCountry) placeholderServers else publicDnsServers) {
            servers[host] = Unit
        }
        val addresses = ArrayList<InetSocketAddress>()
        for (host in servers.keys) {
            // Entries that fail to resolve are dropped; every resolver is addressed on port 53.
            val address = runCatching { InetSocketAddress(InetAddress.getByName(host), 53) }.getOrNull()
            if (address != null) {
                addresses.add(address)
            }
        }
        return addresses
    }

    // The public leg: asks the resolvers in order and hands on the first non-empty answer.
    fun resolvePublic(callback: ResolveCallback, host: String) {
        // Blocks the calling thread for roughly the 500 ms budget at most, and an all-empty or
        // failed run passes an empty list to the callback.
        callback.invoke(queryResolvers(host, resolverAddresses()))
    }

    fun onPublicLegFailure(error: Throwable) {
        LocalDnsCallback(this, 1).invoke(error)
    }

    fun onLegacyLegFailure(error: Throwable) {
        LocalDnsCallback(this, 0).invoke(error)
    }

    // A new network: the system leg gets its head start again and the country is read anew.
    fun resetUpstreams() {
        delayPublicLeg = true
        refreshCountry()
    }

    fun logEvent(severity: String, name: String, attributes: Map<String, Any?>) {
        // Every Throwable from diagnostics is swallowed, so logging cannot break a DNS path.
        try {
            DiagnosticsManager.getInstance(appContext).emit(
                level = severity, source = "native_dns", event = name, payload = attributes,
            )
        } catch (_: Throwable) {}
    }

    fun reportPoolSaturated(pool: String, queueDepth: Int, droppedCount: Int) {
        logEvent("error", "dns_pool_saturated", mapOf(
            "pool" to pool, "queueDepth" to queueDepth, "droppedCount" to droppedCount,
        ))
    }

    fun refreshCountry() {
        // Only a network country that equals "" after lowercasing sets the flag; a missing
        // TelephonyManager yields null, and an exception yields false.
        emptyCountry = try {
            val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountry = tm?.networkCountryIso?.lowercase()
            simCountry == ""
        } catch (_: Exception) { false }
        countryChecked = true
    }

    fun registerNetworkCallback() {
        val cm = connectivityManager
        // A non-null defaultNetworkCallback skips registration, and stop clears it, so every start
        // after a stop registers again.
        if (cm != null && defaultNetworkCallback == null) {
            synchronized(networkLock) {
                // The monitor is built once and stop does not clear it, so it survives restarts.
                if (networkMonitor == null) {
                    networkMonitor = NetworkMonitor(
                        NetworkInspector.currentNetwork(appContext),
                        21,
                    )
                }
            }
            val cb = NetworkCallbackListener(this, 2)
            try {
                cm.registerDefaultNetworkCallback(cb)
                // The field is assigned only after registration succeeds, so a failed registration
                // is retried on the next start.
                defaultNetworkCallback = cb
            } catch (_: Exception) {}
        }
    }

    fun start() {
        synchronized(startLock) {
            // A live server returns here without rebinding.
            if (isRunning()) return
            // Drop any leftover socket and callback before binding again.
            stop()
            running.set(true)
            var lastError: Exception? = null
            for (attempt in 0 until MAX_RETRIES) {
                // The reference lets the serve task share the socket and lets the catch block
                // close it even when bind fails.
                val socketRef = Ref.ObjectRef<DatagramSocket?>()
                try {
                    // The socket is created unbound because reuseAddress must be set before bind
                    // to take effect.
                    val newSocket = DatagramSocket(null)
                    socketRef.element = newSocket
                    newSocket.reuseAddress = true
                    newSocket.bind(InetSocketAddress(InetAddress.getByName(""), 5354))
                    socket = newSocket
                    refreshCountry()
                    registerNetworkCallback()

                    val thread = Thread(ServeTask(2, this, socketRef)).apply {
                        isDaemon = true
                        name = "bririlor-localdns"
                    }
                    thread.start()
                    serverThread = thread
                    logEvent("info", "dns_server_start", mapOf(
                        "port" to 5354, "success" to true, "attempts" to (attempt + 1),
                    ))
                    // Returning here leaves running true.
                    return
                } catch (e: Exception) {
                    lastError = e
                    // Close the socket of the failed attempt and drop both references.
                    try { socketRef.element?.close() } catch (_: Exception) {}
                    socket = null
                    serverThread = null
                    if (debuggable) Log.w("LocalDnsServer", "bind attempt ${attempt + 1}/$MAX_RETRIES failed: ${e.message}")
                    if (attempt < MAX_RETRIES - 1) {
                        try { Thread.sleep(INITIAL_RETRY_MS) } catch (_: InterruptedException) {}
                    }
                }
            }
            // Reached only after every attempt failed; running drops so isRunning stays false.
            running.set(false)
            logEvent("error", "dns_server_start", mapOf(
                "port" to 5354, "success" to false, "attempts" to MAX_RETRIES,
            ))
            if (debuggable && lastError != null) Log.w("LocalDnsServer", "start() gave up after $MAX_RETRIES attempts: ${lastError.message}")
        }
    }

    fun stop() {
        // Unregistering a callback that is not registered throws, and that exception is swallowed.
        try { defaultNetworkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) } } catch (_: Exception) {}
        defaultNetworkCallback = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        // Closing the socket makes a receive blocked on it throw a SocketException.
        serverThread = null
        // Clear cached responses so the next bind starts fresh.
        synchronized(responseCache) { responseCache.clear() }
    }

    /**
     * All four checks must pass; after stop, socket is null, so this is false even though running
     * is still true.
     */
    fun isRunning(): Boolean = running.get() && socket != null && serverThread?.isAlive == true && socket?.isClosed == false
}

/** The network cell the callback keeps: the current default network and its state. */
typealias NetworkMonitor = StateCell

// The drop policy, the response cache and the serve loop under the names the server uses.
private fun LocalDnsDropPolicy() = ThreadPoolExecutor.DiscardPolicy()
private fun ResponseCache() = HashMap<String, CacheEntry>()
/**
 * The serve task wraps SwitchCallback kind 3, carrying the server and the socket reference, in a
 * GuardedTask of the given kind; start passes kind 2.
 */
private fun ServeTask(kind: Int, server: LocalDnsServer, socketRef: Any?) = GuardedTask(SwitchCallback(3, server, socketRef), kind)

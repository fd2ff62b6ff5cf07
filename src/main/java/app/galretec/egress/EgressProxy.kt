package app.galretec.egress

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.galretec.cache.TimedValue
import app.galretec.dispatch.TaskDispatcher
import app.diagnostics.DiagnosticsMapper
import app.galretec.random.RandomStrings
import app.galretec.request.ParsedRequest
import app.galretec.time.ClockFunction
import app.galretec.util.AssetUtil
import app.runtime.DiscoveredProxy
import app.runtime.DispatchLambda
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.HashMap
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * HTTP egress proxy. Clients authenticate with Basic credentials; requests are
 * dialed out over the active network, optionally chained through a discovered
 * upstream proxy unless the target bypasses it.
 */
class EgressProxy(val context: Lazy<*>, val upstreamProvider: () -> DiscoveredProxy?) {

    val logger: (String) -> Any = DiagnosticsMapper(13)
    val clock: () -> Long = ClockFunction(15)
    val maxConnections = 64
    val connectTimeoutMs = 10000
    val headerTimeoutMs = 5000
    val maxHeaderBytes = 16384
    val pollIntervalMs = 250L
    val credentials: Credentials

    val proxyAuthToken: String
    val lock = Any()
    val activeConnections = AtomicInteger(0)

    @Volatile
    var serverSocket: ServerSocket? = null

    @Volatile
    var localPort: Int = 0

    @Volatile
    var running: Boolean = false

    @Volatile
    var acceptThread: Thread? = null

    val upstreamLock = Any()
    val epochState = AtomicReference(EpochState(0L, null))
    val sessionLock = Any()
    val socketsByEpoch = HashMap<Long, MutableSet<Socket>>()
    val executor: Executor = dialExecutor

    init {
        val random = SecureRandom()
        val username = RandomStrings.generate(random, 12)
        val password = RandomStrings.generate(random, 24)
        credentials = Credentials(username, password)
        // Same encoding a client sends after "Basic ", so isAuthorized can compare the raw header
        // text with no decoding.
        proxyAuthToken = Base64.getEncoder().encodeToString(
            "$username:$password".toByteArray(Charsets.UTF_8),
        )
    }

    /** Accepts clients until the listener closes, one worker thread per connection. */
    fun acceptLoop(listener: ServerSocket) {
        while (!listener.isClosed) {
            val socket = try {
                listener.accept()
            } catch (_: IOException) {
                break
            }
            // Incremented before the limit check and undone on rejection. With 64 connections
            // active, the 65th gets 503 and sendStatus closes it.
            val active = activeConnections.incrementAndGet()
            if (active > maxConnections) {
                activeConnections.decrementAndGet()
                logger("EGRESS_LIMIT")
                sendStatus(socket, 503, "Service Unavailable", "")
                continue
            }
            try {
                val runnable = TaskDispatcher(11, this, socket)
                val worker = Thread(runnable)
                worker.name = "bririlor-egress-conn"
                worker.isDaemon = true
                worker.start()
            } catch (_: Throwable) {
                activeConnections.decrementAndGet()
                AssetUtil.closeQuietly(socket)
            }
        }
    }

    /** Per-connection pipeline. */
    fun handleConnection(socket: Socket) {
        var upstreamSocket: Socket? = null
        var registeredEpoch: Long? = null
        try {
            socket.tcpNoDelay = true
            val deadlineMs = clock() + headerTimeoutMs
            val headerBytes = readHeaders(socket, maxHeaderBytes, deadlineMs)
            if (headerBytes == null) {
                logger("EGRESS_HEADER_REJECT")
                return
            }
            val parsed = parseRequest(headerBytes)
            if (parsed is InvalidRequest) {
                logger("EGRESS_BAD_REQUEST")
                sendStatus(socket, 400, "Bad Request", "")
                return
            }
            if (!isAuthorized(parsed)) {
                logger("EGRESS_UNAUTHORIZED")
                sendStatus(
                    socket, 407, "Proxy Authentication Required",
                    "Proxy-Authenticate: Basic realm=\"bririlor-egress\"\r\n",
                )
                return
            }

            // Resolve the active network, retrying while the epoch changes underneath.
            var acquired: Pair<NetworkHandle, Long>? = null
            // Up to four tries to read the active network without an epoch change in between. A
            // null network stops retrying. If the epoch keeps changing, the client gets 502.
            for (attempt in 0 until 4) {
                val epochBefore = getEpoch()
                val network = runCatching {
                    val connectivityManager = context.value as ConnectivityManager?
                    connectivityManager?.activeNetwork?.let { NetworkHandle(it) }
                }.getOrNull()
                if (network == null) break
                val epochAfter = getEpoch()
                if (epochBefore == epochAfter) {
                    acquired = Pair(network, epochAfter)
                    break
                }
            }
            if (acquired == null) {
                logger("EGRESS_NO_NETWORK")
                sendStatus(socket, 502, "Bad Gateway", "")
                return
            }
            val (network, epoch) = acquired
            // Set before registerSocket so the finally block can unregister under the same epoch
            // on every later exit.
            registeredEpoch = epoch
            if (!registerSocket(epoch, socket)) {
                logger("EGRESS_EPOCH_ABORT")
                return
            }

            val upstream = selectUpstream(epoch)

            upstreamSocket = when (parsed) {
                is ConnectRequest -> connectViaUpstream(
                    network, epoch, parsed.host, parsed.port, upstream,
                )
                is HttpRequest -> {
                    // Dial the upstream proxy itself unless the target bypasses it.
                    val target = if (upstream != null &&
                        !AssetUtil.isBypassed(parsed.port, parsed.host, upstream.exclusions)
                    ) upstream else null
                    val connectHost = target?.host ?: parsed.host
                    val connectPort = target?.port ?: parsed.port
                    val addresses = resolve(network, connectHost)
                    if (addresses == null) null else connectToAny(network, addresses, connectPort, epoch)
                }
                else -> null
            }

            if (upstreamSocket == null) {
                logger("EGRESS_TUNNEL_FAIL cause=ConnectFailed")
                sendStatus(socket, 502, "Bad Gateway", "")
                return
            }

            // The epoch is checked again after the possibly slow dial, so a connection opened for
            // an old network is not used.
            if (getEpoch() != epoch) {
                logger("EGRESS_EPOCH_ABORT")
                return
            }

            // Clear the header read timeout for the long-lived tunnel.
            socket.soTimeout = 0
            upstreamSocket.soTimeout = 0

            when (parsed) {
                is ConnectRequest -> {
                    if (getEpoch() != epoch) {
                        logger("EGRESS_EPOCH_ABORT")
                        return
                    }
                    socket.getOutputStream().write(CONNECTION_ESTABLISHED)
                    socket.getOutputStream().flush()
                }
                is HttpRequest -> {
                    // When chaining through the upstream proxy, send the request in
                    // absolute-form; direct dials use origin-form.
                    val usingUpstream = upstream != null &&
                        !AssetUtil.isBypassed(parsed.port, parsed.host, upstream.exclusions)
                    val requestBytes = buildRequestBytes(parsed, usingUpstream)
                    upstreamSocket.getOutputStream().write(requestBytes)
                    upstreamSocket.getOutputStream().flush()
                }
            }

            // One count per direction. pipe closes both sockets only after both counts are down.
            val latch = CountDownLatch(2)
            val forward = Thread(TaskDispatcher(this, upstreamSocket, socket, latch, 4))
            forward.name = "bririlor-egress-relay"
            forward.isDaemon = true
            forward.start()

            pipe(socket, upstreamSocket, latch, socket, upstreamSocket)
            try {
                forward.join()
            } catch (_: Throwable) {
            }
        } finally {
            AssetUtil.closeQuietly(upstreamSocket)
            AssetUtil.closeQuietly(socket)
            unregisterSocket(registeredEpoch, upstreamSocket)
            unregisterSocket(registeredEpoch, socket)
            // Pairs with the increment in acceptLoop and runs once per handled connection. If the
            // worker thread fails to start, acceptLoop decrements instead.
            activeConnections.decrementAndGet()
        }
    }

    /** Connects to the destination, tunneling with CONNECT through the upstream proxy unless the destination bypasses it. */
    fun connectViaUpstream(
        network: NetworkHandle,
        epoch: Long,
        destinationHost: String,
        destinationPort: Int,
        upstream: DiscoveredProxy?,
    ): Socket? {
        return if (upstream != null && !AssetUtil.isBypassed(destinationPort, destinationHost, upstream.exclusions)) {
            val upstreamAddrs = resolve(network, upstream.host)
            if (upstreamAddrs == null) {
                return null
            }
            val tunnel = connectToAny(network, upstreamAddrs, upstream.port, epoch) ?: return null
            try {
                // The CONNECT handshake gets its own 10000 ms deadline, separate from the one used
                // while dialing.
                val deadlineMs = clock() + connectTimeoutMs
                val authority = formatAuthority(destinationPort, destinationHost)
                val request = "CONNECT $authority HTTP/1.1\r\nHost: $authority\r\n\r\n"
                tunnel.getOutputStream().write(request.toByteArray(Charsets.UTF_8))
                tunnel.getOutputStream().flush()
                val response = readHeaders(tunnel, maxHeaderBytes, deadlineMs)
                val statusLine = response?.let { String(it, Charsets.UTF_8).substringBefore("\r\n") } ?: ""
                // Only the status line is checked. Any 2xx from the upstream, such as "HTTP/1.1
                // 200 Connection established", accepts the tunnel.
                if (statusLine.startsWith("HTTP/") && SUCCESS_STATUS_LINE.containsMatchIn(statusLine)) {
                    logger("EGRESS_UPSTREAM_CHAIN")
                    tunnel
                } else {
                    logger("EGRESS_UPSTREAM_REJECT")
                    // connectToAny left this socket registered, so rejecting it also removes it
                    // from the epoch set.
                    AssetUtil.closeQuietly(tunnel)
                    unregisterSocket(epoch, tunnel)
                    null
                }
            } catch (_: IOException) {
                AssetUtil.closeQuietly(tunnel)
                unregisterSocket(epoch, tunnel)
                null
            }
        } else {
            val direct = resolve(network, destinationHost)
            if (direct == null) null else connectToAny(network, direct, destinationPort, epoch)
        }
    }

    /** Races connects to up to four resolved addresses; the first to connect wins. */
    fun connectToAny(network: NetworkHandle, addresses: List<InetAddress>, port: Int, epoch: Long): Socket? {
        val candidates = addresses.take(4)
        if (candidates.isEmpty()) return null
        val deadlineMs = clock() + connectTimeoutMs
        val completions = Semaphore(0)
        val inFlight = Collections.synchronizedList(ArrayList<Socket>())
        val winner = AtomicReference<Socket?>(null)
        val claimed = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        var submitted = 0
        var nextIndex = 0
        while (true) {
            if (getEpoch() != epoch) {
                logger("EGRESS_EPOCH_ABORT")
                break
            }
            // With nothing in flight, the next address is started at once, without waiting. Once
            // every address has been tried and has finished, the loop ends with no winner.
            if (submitted == 0) {
                if (nextIndex >= candidates.size) break
                val remainingMs = deadlineMs - clock()
                if (remainingMs <= 0) break
                val index = nextIndex++
                try {
                    executor.execute {
                        dialAttempt(index, port, epoch, deadlineMs, network, candidates, inFlight, completions, cancelled, claimed, winner)
                    }
                    submitted++
                } catch (_: RejectedExecutionException) {
                }
                continue
            }
            val remainingMs = deadlineMs - clock()
            if (remainingMs <= 0) break
            // Waits at most pollIntervalMs for an attempt to finish. If none finishes, the next
            // address is started alongside the slow ones. With four stalled addresses, dials start
            // at about 0, 250, 500 and 750 ms, all bounded by the same 10000 ms deadline.
            if (completions.tryAcquire(minOf(pollIntervalMs, remainingMs), TimeUnit.MILLISECONDS)) {
                submitted--
                if (winner.get() != null) break
                continue
            }
            if (nextIndex < candidates.size) {
                val index = nextIndex++
                try {
                    executor.execute {
                        dialAttempt(index, port, epoch, deadlineMs, network, candidates, inFlight, completions, cancelled, claimed, winner)
                    }
                    submitted++
                } catch (_: RejectedExecutionException) {
                }
            }
        }
        // Set before closing the losers, so attempts that have not started yet, or finish later,
        // discard their sockets instead of claiming.
        cancelled.set(true)
        val chosen = winner.get()
        for (socket in inFlight.toList()) {
            // The winner stays registered under the epoch. handleConnection's finally unregisters
            // it, and connectViaUpstream does so when it rejects the tunnel.
            if (socket !== chosen) {
                AssetUtil.closeQuietly(socket)
                unregisterSocket(epoch, socket)
            }
        }
        // Gives outstanding attempts up to 1000 ms to release their completions before returning.
        // Attempts still running after that clean up on their own.
        val drainDeadline = clock() + 1000L
        while (submitted > 0) {
            val remaining = drainDeadline - clock()
            if (remaining <= 0) break
            if (!completions.tryAcquire(remaining, TimeUnit.MILLISECONDS)) break
            submitted--
        }
        return chosen
    }

    fun isAuthorized(parsed: ParsedRequest): Boolean {
        val header = parsed.authorization ?: return false
        val space = header.indexOf(' ')
        // Requires a non-empty scheme token before the first space and a "Basic" prefix in any
        // case.
        if (space <= 0 || !header.startsWith("Basic", ignoreCase = true)) return false

        val encoded = header.substring(space + 1).trim()
        val expected = proxyAuthToken.toByteArray(Charsets.UTF_8)
        val actual = encoded.toByteArray(Charsets.UTF_8)
        // Tokens of different length fail before the byte loop.
        if (expected.size != actual.size) return false
        // Constant-time comparison.
        var diff = 0
        for (i in expected.indices) {
            diff = diff or (expected[i].toInt() xor actual[i].toInt())
        }
        return diff == 0
    }

    fun readHeaders(socket: Socket, maxBytes: Int, deadlineMs: Long): ByteArray? {
        val input = socket.getInputStream()
        val buffer = ByteArrayOutputStream()
        var matched = 0
        while (buffer.size() < maxBytes) {
            val remainingMs = deadlineMs - clock()
            if (remainingMs <= 0) return null
            // The timeout is recomputed before every byte, so the whole header shares one deadline
            // rather than each read getting a fresh timeout.
            socket.soTimeout = minOf(remainingMs, Int.MAX_VALUE.toLong()).toInt()
            val b = try {
                // Reads one byte at a time so nothing past the blank line is consumed. Request or
                // response body bytes stay in the stream for the relay.
                input.read()
            } catch (_: SocketTimeoutException) {
                return null
            }
            if (b < 0) return null
            buffer.write(b)
            matched = when {
                // Tracks progress through the CRLFCRLF terminator: 0 -> '\r' -> 1 -> '\n' -> 2 ->
                // '\r' -> 3 -> '\n' returns. A '\r' out of sequence restarts at 1, not 0, so
                // "A\r\r\n\r\n" still ends the headers. "GET / HTTP/1.1\r\n\r\n" returns after
                // exactly 18 bytes.
                b == '\r'.code && (matched == 0 || matched == 2) -> matched + 1
                b == '\n'.code && matched == 1 -> 2
                b == '\n'.code && matched == 3 -> return buffer.toByteArray()
                b == '\r'.code -> 1
                else -> 0
            }
        }
        // Reaching maxBytes without a terminator is a rejection, the same as a timeout or EOF.
        return null
    }

    fun registerSocket(epoch: Long, socket: Socket): Boolean {
        synchronized(sessionLock) {
            if (getEpoch() != epoch) {
                AssetUtil.closeQuietly(socket)
                return false
            }
            val sockets = socketsByEpoch.getOrPut(epoch) { Collections.newSetFromMap(IdentityHashMap()) }
            sockets.add(socket)
            return true
        }
    }

    fun unregisterSocket(epoch: Long?, socket: Socket?) {
        if (epoch == null || socket == null) return
        synchronized(sessionLock) {
            val sockets = socketsByEpoch[epoch] ?: return
            sockets.remove(socket)
            if (sockets.isEmpty()) socketsByEpoch.remove(epoch)
        }
    }

    /** One dial attempt of the race in [connectToAny]. */
    fun dialAttempt(
        index: Int,
        port: Int,
        epoch: Long,
        deadline: Long,
        network: NetworkHandle,
        addresses: List<InetAddress>,
        inFlight: MutableList<Socket>,
        completions: Semaphore,
        cancelled: AtomicBoolean,
        claimed: AtomicBoolean,
        winner: AtomicReference<Socket?>,
    ) {
        var socket: Socket? = null
        try {
            if (cancelled.get() || getEpoch() != epoch) return
            val address = addresses[index]
            val opened = network.network.socketFactory.createSocket()
            try {
                // Registered before connecting, so the socket is tracked in socketsByEpoch for
                // this epoch while the connect blocks. If the epoch has already moved,
                // registerSocket has closed it.
                if (!registerSocket(epoch, opened)) return
                inFlight.add(opened)
                val remainingMs = deadline - clock()
                if (remainingMs <= 0) {
                    AssetUtil.closeQuietly(opened)
                    unregisterSocket(epoch, opened)
                    return
                }
                opened.connect(InetSocketAddress(address, port), minOf(remainingMs, Int.MAX_VALUE.toLong()).toInt())

                // A connect that finishes after cancellation, an epoch change or the deadline must
                // not win, even though it succeeded.
                if (cancelled.get() || getEpoch() != epoch || clock() >= deadline) {
                    AssetUtil.closeQuietly(opened)
                    unregisterSocket(epoch, opened)
                    return
                }
                // Lock-free: the first live socket to claim the atomic flag owns the tunnel.
                val mine = claimed.compareAndSet(false, true)
                if (mine) {
                    winner.set(opened)
                } else {
                    AssetUtil.closeQuietly(opened)
                    unregisterSocket(epoch, opened)
                }
            } catch (_: Throwable) {
                // A failed connect is closed and unregistered below.
                socket = opened
            }
        } catch (_: Throwable) {
            // Failures before a socket exists only count as a completion.
        } finally {
            // socket is non-null only on the failed-connect path, so a winning socket is never
            // closed here.
            AssetUtil.closeQuietly(socket)
            unregisterSocket(epoch, socket)
            // Released exactly once per submitted attempt, on every path. connectToAny counts
            // these releases to know when attempts are done.
            completions.release()
        }
    }

    /** Copies [from] into [to]; the second side to finish closes both sockets. */
    fun pipe(first: Socket, second: Socket, latch: CountDownLatch, from: Socket, to: Socket) {
        try {
            try {
                val input = from.getInputStream()
                val output = to.getOutputStream()
                val buffer = ByteArray(16384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    output.flush()
                }
            } catch (_: IOException) {
                // On an error both sockets close at once, which also unblocks the read in the
                // opposite direction.
                AssetUtil.closeQuietly(first)
                AssetUtil.closeQuietly(second)
                return
            }
            try {
                // On clean EOF only this direction is half-closed, so the peer sees end of stream
                // while the reverse direction keeps flowing.
                to.shutdownOutput()
            } catch (_: Throwable) {
            }
        } finally {
            latch.countDown()
            if (latch.count == 0L) {
                AssetUtil.closeQuietly(first)
                AssetUtil.closeQuietly(second)
            }
        }
    }

    fun getEpoch(): Long = epochState.get().epoch

    /** The cached upstream entry for [epoch] if it is younger than a minute. */
    fun freshCache(epoch: Long): TimedValue? {
        val state = epochState.get()
        if (state.epoch != epoch) return null
        val cache = state.cache ?: return null
        // An entry is stale at 60000 ms or older: stored at 1000, read at 61000, it is ignored. An
        // entry from another epoch is never reused.
        if (clock() - cache.timestampMs >= 60000L) return null
        return cache
    }

    fun selectUpstream(epoch: Long): DiscoveredProxy? {
        val cached = freshCache(epoch)
        if (cached != null) {
            return cached.value as DiscoveredProxy?
        }
        return synchronized(upstreamLock) {
            // Checked again under the lock, so concurrent callers that missed the cache run
            // discovery only once.
            val recheck = freshCache(epoch)
            if (recheck != null) {
                recheck.value as DiscoveredProxy?
            } else {
                val discovered = try {
                    upstreamProvider()
                } catch (_: Throwable) {
                    null
                }
                // Never chain through ourselves.
                val filtered = when {
                    discovered == null -> null
                    // A candidate counts as this proxy only if both its port equals localPort and
                    // its host is a loopback name. Either one alone is kept.
                    discovered.port == localPort -> {
                        val h = discovered.host.trim().lowercase()
                        if (h in LOOPBACK_HOSTS) null else discovered
                    }
                    else -> discovered
                }
                if (discovered != null && filtered == null) {
                    logger("EGRESS_UPSTREAM_SELF_IGNORED")
                }
                // A discovery result from an epoch that has since changed is neither cached nor
                // used, and the request dials directly.
                if (getEpoch() != epoch) {
                    logger("EGRESS_UPSTREAM_STALE")
                    null
                } else {
                    val now = clock()
                    epochState.updateAndGet(EpochStateUpdater(epoch, filtered, now))
                    filtered
                }
            }
        }
    }

    fun resolve(network: NetworkHandle, host: String): List<InetAddress>? {
        return try {
            val addresses = network.network.getAllByName(host).toList()
            // An empty result is treated like a lookup failure, so callers only check for null.
            if (addresses.isEmpty()) {
                logger("EGRESS_RESOLVE_FAIL cause=Empty")
                return null
            }
            addresses
        } catch (e: Throwable) {
            logger("EGRESS_RESOLVE_FAIL cause=${e.javaClass.simpleName}")
            null
        }
    }

    companion object {
        @Volatile
        @JvmField
        var instance: EgressProxy? = null
        val assetUtil = AssetUtil(12)
        val LOOPBACK_HOSTS: Set<String> = setOf("127.0.0.1", "localhost", "::1", "0:0:0:0:0:0:0:1")
        val SUCCESS_STATUS_LINE = Regex("^HTTP/\\d+(?:\\.\\d+)?\\s+2\\d\\d\\b")
        val CONNECTION_ESTABLISHED: ByteArray =
            "HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(Charsets.UTF_8)
        val dialExecutor = DialExecutor(0)

        /**
         * Starts the proxy once for the process on a loopback port and returns its URL with the
         * credentials that clients must send, `http://user:password@127.0.0.1:port`. A later call
         * returns the running proxy's URL. Each change of the default network starts a new epoch.
         */
        @JvmStatic
        fun start(context: Context, upstreamProvider: () -> DiscoveredProxy?): String {
            synchronized(EgressProxy::class.java) {
                val appContext = context.applicationContext
                val proxy = instance ?: EgressProxy(
                    lazy { appContext.getSystemService(Context.CONNECTIVITY_SERVICE) },
                    upstreamProvider,
                ).also { created ->
                    instance = created
                    val onChange = DispatchLambda(1, created)
                    runCatching {
                        (created.context.value as ConnectivityManager).registerDefaultNetworkCallback(
                            object : ConnectivityManager.NetworkCallback() {
                                override fun onAvailable(network: Network) {
                                    onChange()
                                }

                                override fun onLost(network: Network) {
                                    onChange()
                                }
                            },
                        )
                    }
                }
                synchronized(proxy.lock) {
                    if (!proxy.running) {
                        val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
                        proxy.serverSocket = listener
                        proxy.localPort = listener.localPort
                        proxy.running = true
                        proxy.acceptThread = Thread({
                            try {
                                proxy.acceptLoop(listener)
                            } finally {
                                // A closed listener ends the loop; the next start listens again.
                                synchronized(proxy.lock) { if (proxy.serverSocket === listener) proxy.running = false }
                            }
                        }, "bririlor-egress-accept").apply {
                            isDaemon = true
                            start()
                        }
                        proxy.logger("EGRESS_START port=${proxy.localPort}")
                    }
                }
                val credentials = proxy.credentials
                return "http://${credentials.username}:${credentials.password}@127.0.0.1:${proxy.localPort}"
            }
        }

        /** Closes a socket of an old epoch when the network changes, ignoring close failures. */
        fun closeSocket(socket: Socket) {
            AssetUtil.closeQuietly(socket)
        }

        /** host:port, with IPv6 literals in brackets. */
        fun formatAuthority(port: Int, host: String): String =
            if (host.contains(':')) "[$host]:$port" else "$host:$port"

        /** Splits an authority (optionally with user info) into host and port. */
        fun parseHostPort(defaultPort: Int, authority: String): Pair<String, Int>? {
            // Drops any user info: "u:p@host:8080" becomes "host:8080".
            var host = authority.substringAfterLast('@', authority).trim()
            if (host.isEmpty()) return null
            var port = defaultPort
            // A bracketed literal keeps its inner colons: "[::1]:8080" gives ("::1", 8080).
            // Without a port, defaultPort is used.
            if (host.startsWith("[")) {
                val close = host.indexOf(']')
                if (close < 0) return null
                val inner = host.substring(1, close)
                val rest = host.substring(close + 1)
                if (rest.startsWith(":")) {
                    port = rest.drop(1).toIntOrNull() ?: return null
                }
                host = inner
            } else {
                val colon = host.lastIndexOf(':')
                if (colon >= 0) {
                    val name = host.substring(0, colon)
                    port = host.substring(colon + 1).toIntOrNull() ?: return null
                    host = name
                }
            }
            // Port 0, ports above 65535 and empty hosts all give null.
            if (host.isNotEmpty() && port in 1..65535) {
                return Pair(host, port)
            }
            return null
        }

        fun parseRequest(bytes: ByteArray): ParsedRequest {
            val text = String(bytes, Charsets.UTF_8)
            // Empty lines are dropped, so the terminating blank line does not count as a header.
            val lines = text.split("\r\n").filter { it.isNotEmpty() }
            if (lines.isEmpty()) return InvalidRequest()
            val parts = lines[0].split(' ').filter { it.isNotEmpty() }
            if (parts.size < 3) return InvalidRequest()
            val method = parts[0].uppercase()
            val target = parts[1]
            val headers = lines.drop(1)
            val authorization = headers.firstOrNull {
                it.substringBefore(':').trim().equals("Proxy-Authorization", ignoreCase = true)
            }?.substringAfter(':', "")?.trim()
            // Hop-by-hop and proxy credentials are not forwarded.
            val forwarded = headers.filter {
                val name = it.substringBefore(':').trim().lowercase()
                name != "connection" && name != "proxy-connection" && name != "proxy-authorization"
            }
            if (method == "CONNECT") {
                // CONNECT targets default to port 443.
                val (host, port) = parseHostPort(443, target) ?: return InvalidRequest()
                return ConnectRequest(host, port, authorization)
            }
            var parsedTarget: Triple<String, Int, String>? = null
            val schemeEnd = target.indexOf("://")
            // Non-CONNECT requests must use absolute-form http or https. An origin-form target
            // such as "/index" is invalid.
            if (schemeEnd > 0) {
                val scheme = target.substring(0, schemeEnd).lowercase()
                if (scheme == "http" || scheme == "https") {
                    val rest = target.substring(schemeEnd + 3)
                    val slash = rest.indexOf('/')
                    val authority = if (slash < 0) rest else rest.substring(0, slash)
                    val path = if (slash < 0) "/" else rest.substring(slash)
                    val hostPort = parseHostPort(if (scheme != "https") 80 else 443, authority)
                    if (hostPort != null) {
                        parsedTarget = Triple(hostPort.first, hostPort.second, path)
                    }
                }
            }
            if (parsedTarget == null) return InvalidRequest()
            return HttpRequest(
                method, parsedTarget.first, parsedTarget.second, parsedTarget.third,
                target, forwarded, authorization,
            )
        }

        fun buildRequestBytes(request: HttpRequest, absoluteForm: Boolean): ByteArray {
            val target = if (absoluteForm) request.absoluteTarget else request.path
            val builder = StringBuilder()
            builder.append(request.method)
            builder.append(' ')
            builder.append(target)
            builder.append(" HTTP/1.1\r\n")
            for (line in request.headerLines) {
                builder.append(line)
                builder.append("\r\n")
            }
            // Forwarded headers already exclude Connection, Proxy-Connection and
            // Proxy-Authorization. This single Connection: close replaces them.
            builder.append("Connection: close\r\n\r\n")
            return builder.toString().toByteArray(Charsets.UTF_8)
        }

        /** Writes an empty response with [status] and closes the socket. */
        fun sendStatus(socket: Socket, status: Int, reason: String, extraHeaders: String) {
            try {
                val response = "HTTP/1.1 $status $reason\r\n${extraHeaders}Connection: close\r\nContent-Length: 0\r\n\r\n"
                socket.getOutputStream().write(response.toByteArray(Charsets.UTF_8))
                socket.getOutputStream().flush()
            } catch (_: Throwable) {
            }
            // The socket is closed even when the write fails, so callers need not close it.
            AssetUtil.closeQuietly(socket)
        }
    }
}

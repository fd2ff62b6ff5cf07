/*
 * Runs mDNS discovery of ADB services for each caller session, resolves every announced service to
 * a host and port, and reports the local endpoints to callbacks. open builds a Session, lets the
 * operation own it, then starts it on the executor; platform discovery callbacks hand their work
 * to onRuntime with that executor, as the class comment requires. Each found name gets a
 * generation from AdbDiscoveryIndex, resolves go through a shared ResolveScheduler, and results
 * whose generation is no longer current are dropped. For CONNECT, an endpoint whose loopback port
 * has no listener is re-resolved after a delay instead of reported. A session ends once, through
 * finishDiscovery, which cancels its timers and pending resolves and calls onComplete.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import com.bririlor.bririlor.phoneuse.adb.AdbMdnsKt.onRuntime

/**
 * Discovers local ADB endpoints over mDNS through an [NsdPlatform].
 *
 * One runtime exists per [NsdManager]; all session state is touched on the
 * runtime's executor.
 */
internal class AdbMdns(
    private val platform: NsdPlatform,
    private val executor: ScheduledExecutorService,
    private val portHasListener: (Int) -> Boolean = ::localPortHasListener,
) {
    /**
     * One scheduler serves every session of this runtime, so cancelling a request must go through
     * it rather than just dropping the map entry.
     */
    private val scheduler = ResolveScheduler(platform, executor)
    /**
     * Sessions join in start and leave in finishDiscovery's finally block; activeSessions reports
     * the count.
     */
    private val sessions = linkedSetOf<Session>()

    /**
     * Returned when the operation refuses ownership, so callers can close the result without
     * checking what they got.
     */
    object NoSession : Closeable {
        override fun close() = Unit
    }

    inner class Session(
        val service: AdbService,
        val operation: AdbOperation,
        val onFound: (AdbTrackedRecord) -> Unit,
        val onLost: ((AdbTrackedRecord) -> Unit)?,
        val onComplete: (AdbError?) -> Unit,
    ) : Closeable, NsdPlatform.DiscoveryListener {
        /**
         * At most one outstanding resolve per service name; whenever an entry is replaced, the
         * previous request is cancelled in the scheduler.
         */
        private val pending = linkedMapOf<String, ResolveRequest>()
        /**
         * Per-name delay timer and attempt counter for the CONNECT no-listener retries.
         */
        private val reResolves = linkedMapOf<String, ReResolve>()
        /**
         * Keyed by the record id, which is the generation; filled only when onLost is set, so
         * onServiceLost can hand back the exact record it reported.
         */
        private val delivered = linkedMapOf<Long, AdbTrackedRecord>()
        private val index = AdbDiscoveryIndex(service)
        /**
         * The platform handle is opened with this session as listener at construction, before
         * start runs.
         */
        private val handle = platform.open(this)

        /**
         * close writes this from the caller's thread while the executor reads it; finishDiscovery
         * is guarded by finished instead, because close sets closed before finishDiscovery runs.
         */
        @Volatile
        private var closed = false
        private var started = false
        var found = false
        private var expiry: ScheduledFuture<*>? = null
        private var finished = false

        /**
         * Idempotent teardown; the finally block removes the session and reports the outcome even
         * if cancelling timers, the index or the platform stop throws.
         */
        fun finishDiscovery(error: AdbError?) {
            if (finished) {
                return
            }
            finished = true
            closed = true

            try {
                expiry?.cancel(false)
                pending.values.forEach(scheduler::cancel)
                pending.clear()
                reResolves.values.forEach { entry -> entry.timer?.cancel(false) }
                reResolves.clear()
                delivered.clear()
                index.close()
                // Platform discovery is stopped only while started; onDiscoveryStopped clears
                // started first so no second stop is issued.
                if (started) {
                    stopDiscovery()
                }
            } finally {
                sessions.remove(this)
                // A failing completion callback must not break the runtime.
                runCatching { onComplete(error) }
            }
        }

        /**
         * Builds a fresh request with the same generation, swaps it into pending, and restarts the
         * per-name timer so only the latest retry fires after RE_RESOLVE_DELAY_MILLIS.
         */
        private fun armReResolve(request: ResolveRequest) {
            val serviceName = request.announcement.name
            val generation = request.generation
            val entry = reResolves.getOrPut(serviceName) { ReResolve() }
            val next = ResolveRequest(
                announcement = request.announcement,
                platformInfo = request.platformInfo,
                generation = generation,
                shouldRetry = { failed ->
                    failed.attempt < MAX_ATTEMPTS && keepRetrying(serviceName, generation)
                },
                onResolved = ::onResolved,
                onFailed = ::onReResolveFailed,
            )
            pending.put(serviceName, next)?.let(scheduler::cancel)
            entry.timer?.cancel(false)
            // VirtualMachineError and ThreadDeath are rethrown; any other failure in the timer
            // body is swallowed.
            entry.timer = executor.schedule(Runnable {
                try {
                    entry.timer = null
                    if (keepRetrying(serviceName, generation)) {
                        scheduler.submit(next)
                    }
                } catch (failure: Throwable) {
                    if (failure is VirtualMachineError || failure is ThreadDeath) {
                        throw failure
                    }
                }
            }, RE_RESOLVE_DELAY_MILLIS, TimeUnit.MILLISECONDS)
        }

        /**
         * False after close, or once the index gives this name a different generation or none, so
         * retries for a lost or replaced announcement stop.
         */
        fun keepRetrying(serviceName: String, generation: Long): Boolean =
            !closed && index.generation(serviceName) == generation

        /**
         * A failed re-resolve re-arms another delayed attempt while the name is current, so
         * CONNECT retries keep going until loss, close or the deadline.
         */
        fun onReResolveFailed(request: ResolveRequest) {
            pending.remove(request.announcement.name)
            if (keepRetrying(request.announcement.name, request.generation)) {
                armReResolve(request)
            }
        }

        /**
         * A failed first resolve only clears its pending slot; no retry is armed.
         */
        fun onResolveFailed(request: ResolveRequest) {
            pending.remove(request.announcement.name)
        }

        fun onResolved(request: ResolveRequest, resolved: ResolvedService) {
            pending.remove(request.announcement.name)
            if (closed) {
                return
            }

            try {
                // An operation that no longer passes its check cancels the whole session.
                operation.check()
            } catch (_: AdbException) {
                close()
                return
            }
            val announcement = request.announcement
            // Drops results for a stale generation or a mismatched type.
            if (!index.accepts(announcement.name, request.generation, announcement.type)) {
                return
            }
            val host = resolved.host ?: return
            // Only ports 1 to 65535 on a host that AdbEndpoint reports as local are accepted.
            if (resolved.port !in 1..65535 || !AdbEndpoint.isLocal(host)) {
                return
            }
            // For example, a resolved port that the loopback probe can bind is treated as having
            // no listener, so the same request is retried and the attempt count is logged.
            if (service == AdbService.CONNECT && !portHasListener(resolved.port)) {
                val attempt = scheduleReResolve(request)
                Log.i(
                    "keva-phone-mdns",
                    "MDNS_SKIP_NO_LISTENER port=${resolved.port} retry=$attempt",
                )
                return
            }
            // A success ends any retry cycle for this name.
            reResolves.remove(request.announcement.name)?.timer?.cancel(false)
            found = true
            val record = AdbTrackedRecord(
                id = request.generation,
                endpoint = AdbEndpoint(host, resolved.port),
            )
            if (onLost != null) {
                delivered[record.id] = record
            }
            onFound(record)
        }

        /**
         * The attempt counter grows even when no retry is armed; the count is only logged.
         */
        private fun scheduleReResolve(request: ResolveRequest): Int {
            val serviceName = request.announcement.name
            val entry = reResolves.getOrPut(serviceName) { ReResolve() }
            entry.attempts += 1
            if (keepRetrying(request.announcement.name, request.generation)) {
                armReResolve(request)
            }
            return entry.attempts
        }

        private fun stopDiscovery() {
            started = false
            handle.stop()
        }

        /**
         * May be called from any thread; setting closed at once makes in-flight executor work bail
         * out, and the teardown runs later on the executor with CANCELLED.
         */
        override fun close() {
            if (closed) {
                return
            }
            closed = true
            onRuntime(executor) {
                finishDiscovery(AdbError.CANCELLED)
            }
        }

        /**
         * If the session was closed before the platform confirmed the start, discovery is stopped
         * now.
         */
        override fun onDiscoveryStarted(type: String) {
            onRuntime(executor) {
                if (closed) {
                    stopDiscovery()
                }
            }
        }

        /**
         * A platform stop ends the session as cancelled; started is cleared first so
         * finishDiscovery skips a second stop.
         */
        override fun onDiscoveryStopped(type: String) {
            onRuntime(executor) {
                started = false
                close()
            }
        }

        override fun onServiceFound(
            serviceName: String?,
            serviceType: String?,
            info: NsdServiceInfo?,
        ) {
            onRuntime(executor) {
                // Returns when closed, when the index rejects the name or type, or when the name
                // is null.
                if (closed || !index.add(serviceName, serviceType) || serviceName == null) {
                    return@onRuntime
                }
                val generation = index.generation(serviceName) ?: return@onRuntime
                val request = ResolveRequest(
                    announcement = AdbServiceAnnouncement(serviceName, serviceType),
                    platformInfo = info,
                    generation = generation,
                    shouldRetry = { failed ->
                        failed.attempt < MAX_ATTEMPTS && keepRetrying(serviceName, generation)
                    },
                    onResolved = ::onResolved,
                    onFailed = ::onResolveFailed,
                )
                pending.put(serviceName, request)?.let(scheduler::cancel)
                scheduler.submit(request)
            }
        }

        override fun onServiceLost(serviceName: String?) {
            onRuntime(executor) {
                if (serviceName == null) {
                    return@onRuntime
                }
                // The generation is read before index.lost, which may change what the index
                // reports for the name.
                val generation = index.generation(serviceName)
                val record = generation?.let(delivered::remove)
                index.lost(serviceName)
                pending.remove(serviceName)?.let(scheduler::cancel)
                reResolves.remove(serviceName)?.timer?.cancel(false)
                // onLost fires only for records actually delivered through a tracked session, and
                // not after close.
                if (record != null && !closed) {
                    onLost?.invoke(record)
                }
            }
        }

        override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
            onRuntime(executor) {
                finishDiscovery(AdbError.NETWORK)
            }
        }

        override fun onStopDiscoveryFailed(type: String, errorCode: Int) {
            onRuntime(executor) {
                finishDiscovery(AdbError.NETWORK)
            }
        }

        /**
         * Does nothing if closed earlier; otherwise arms the deadline, which finishes with null if
         * anything was found and TIMEOUT otherwise.
         */
        fun start() {
            if (closed) {
                return
            }
            sessions.add(this)
            started = true
            expiry = executor.schedule(Runnable {
                try {
                    finishDiscovery(if (found) null else AdbError.TIMEOUT)
                } catch (failure: Throwable) {
                    if (failure is VirtualMachineError || failure is ThreadDeath) {
                        throw failure
                    }
                }
            }, DISCOVERY_DEADLINE_MILLIS, TimeUnit.MILLISECONDS)
            // A platform start that throws ends the session with NETWORK.
            try {
                handle.start(service)
            } catch (_: Exception) {
                started = false
                finishDiscovery(AdbError.NETWORK)
            }
        }
    }

    internal fun activeSessions(): Int = sessions.size

    /** Reports each resolved local endpoint until the deadline or cancellation. */
    fun discover(
        service: AdbService,
        operation: AdbOperation,
        onFound: (AdbEndpoint) -> Unit,
        onComplete: (AdbError?) -> Unit = {},
    ): Closeable = open(
        service = service,
        operation = operation,
        onFound = { record -> onFound(record.endpoint) },
        onLost = null,
        onComplete = onComplete,
    )

    /** Runs until the walk reaches its deadline or is cancelled by the owner. */
    fun discoverTracked(
        service: AdbService,
        operation: AdbOperation,
        onFound: (AdbTrackedRecord) -> Unit,
        onLost: (AdbTrackedRecord) -> Unit,
        onComplete: (AdbError?) -> Unit = {},
    ): Closeable = open(
        service = service,
        operation = operation,
        onFound = onFound,
        onLost = onLost,
        onComplete = onComplete,
    )

    /**
     * Binds a new session to [operation] and starts it on the runtime executor.
     *
     * Returns [NoSession] when the operation refuses to own the session.
     */
    private fun open(
        service: AdbService,
        operation: AdbOperation,
        onFound: (AdbTrackedRecord) -> Unit,
        onLost: ((AdbTrackedRecord) -> Unit)?,
        onComplete: (AdbError?) -> Unit,
    ): Closeable {
        val session = Session(
            service = service,
            operation = operation,
            onFound = onFound,
            onLost = onLost,
            onComplete = onComplete,
        )
        // If ownership is refused, the session is never started and onComplete is not called.
        try {
            operation.own(session)
        } catch (_: AdbException) {
            return NoSession
        }
        // Start is deferred to the executor so registration and timers happen on the runtime
        // thread.
        onRuntime(executor) {
            session.start()
        }
        return session
    }

    companion object {
        const val DISCOVERY_DEADLINE_MILLIS = 15_000L
        const val MAX_ATTEMPTS = 3
        const val RE_RESOLVE_DELAY_MILLIS = 400L
        const val THREAD_PREFIX = "adb-mdns"

        private val threads = AtomicLong()

        /**
         * Lazily created single-thread executor shared by every runtime from forManager and
         * createForManager, which serializes all of their session work.
         */
        private val shared: ScheduledExecutorService by lazy {
            val factory = daemonFactory()
            Executors.newSingleThreadScheduledExecutor { runnable -> factory(runnable) }
        }

        /**
         * The registry builds one runtime per NsdManager, all on the shared executor.
         */
        private val runtimes = AdbMdnsRegistry { manager: NsdManager ->
            AdbMdns(NsdManagerPlatform(manager), shared)
        }

        /**
         * Threads are daemons named with a counter shared across factories, such as adb-mdns-1 and
         * adb-mdns-2.
         */
        fun daemonFactory(): (Runnable) -> Thread = { task ->
            Thread(task, "$THREAD_PREFIX-${threads.incrementAndGet()}").apply {
                isDaemon = true
            }
        }

        internal fun executor(): ScheduledExecutorService = shared

        fun forManager(manager: NsdManager): AdbMdns = runtimes.of(manager)

        /** A new runtime over [manager] on the shared executor; [forManager] keeps one per manager. */
        @JvmStatic
        fun createForManager(manager: NsdManager): AdbMdns = AdbMdns(NsdManagerPlatform(manager), shared)

        /** The completion callback of a caller that does not need the outcome. */
        @JvmStatic
        fun ignoreDiscoverError(error: AdbError?) = Unit

        /**
         * Binding a loopback probe on the port succeeds only if nothing holds it, giving false;
         * any IOException, including other bind failures, counts as a listener.
         */
        internal fun localPortHasListener(port: Int): Boolean = try {
            ServerSocket().use { probe ->
                probe.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1)
            }
            false
        } catch (_: IOException) {
            true
        }
    }
}

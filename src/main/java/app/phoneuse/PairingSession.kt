/*
 * Tracks one pairing and connect session: a generation number, a revision fetched from
 * valueSource, and the pending, queued and discovered endpoints. reset starts a generation, and
 * most other methods do nothing unless the passed session equals generation, so calls from an
 * older session are dropped. Pairing is gated by revision: recordEndpoint fetches one when needed,
 * and canStartPairing and startPairing require it to match and to exceed floor. startConnect opens
 * a window up to deadline, and tryAddEndpoint and pickNextEndpoint hand out endpoints one at a
 * time until acceptConnection, expire or beginRound sets sessionClosed.
 */
package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint

internal class PairingSession(
    val clock: () -> Long,
    private val valueSource: () -> Long?,
) {
    /**
     * Session number set by reset; every session check below compares against it.
     */
    var generation = 0L
    var baseline = 0L
    /**
     * Current revision; matchesRevision accepts a candidate only if it equals this value and is
     * positive.
     */
    var revision = 0L
    /**
     * Revision confirmed for pairing. startPairing sets it to 0, and since a candidate must exceed
     * floor, canStartPairing then refuses until recordEndpoint or updateRevision sets it again.
     */
    var lastRevision = 0L
    /**
     * Lower bound that a revision must exceed; reset sets it to 0.
     */
    var floor = 0L
    /**
     * Bumped by startHelper, startConnect and updateRevision; action ids are taken from it.
     */
    var sequence = 0L
    /**
     * Numbers the records made by recordEndpoint, starting at 1 after reset.
     */
    var endpointCounter = 0L
    var pendingEndpoint: EndpointRecord? = null
    var pairingAction: PhaseAction? = null
    var connectAction: PhaseAction? = null
    var helperAction: PhaseAction? = null
    var handshakeId = 0L
    var approvedSession = 0L
    /**
     * Clock time at which the connect window ends; 0 means no window is open.
     */
    var deadline = 0L
    /**
     * Endpoints handed out in this window; tryAddEndpoint refuses more once it holds three.
     */
    var discoveredEndpoints: ArrayList<AdbEndpoint> = ArrayList()
    /**
     * Endpoint currently being tried; while it is set, new endpoints queue in pendingEndpoints.
     */
    var connectedEndpoint: AdbEndpoint? = null
    var pendingEndpoints: ArrayList<AdbEndpoint> = ArrayList()
    var sessionClosed = false
    // When the current pairing phase started and when it last saw activity, on [clock]; dropping
    // the pending endpoint restarts both.
    var phaseStartMillis = 0L
    var lastActivityMillis = 0L
    // Set when a connect failure waits for the endpoints still queued in the window.
    var failureDeferred = false

    /**
     * Succeeds only for the current generation while the window is still open. It records
     * handshakeId and drops the connect action and endpoints, but keeps deadline, so timeLeft
     * keeps counting.
     */
    fun beginRound(session: Long): Boolean {
        if (session == generation && deadline != 0L && (clock.invoke() as Long) < deadline) {
            handshakeId = session
            connectAction = null
            connectedEndpoint = null
            pendingEndpoints = ArrayList()
            sessionClosed = true
            return true
        }
        return false
    }

    /**
     * Returns the fetched revision, or null when canStartPairing refuses or valueSource gives
     * null. The fetched value replaces revision and zeroes lastRevision.
     */
    fun startPairing(session: Long, expectedRevision: Long, until: Long): Long? {
        if (canStartPairing(expectedRevision, session)) {
            val fetched = valueSource() as Long?
            if (fetched != null) {
                val longValue = fetched
                revision = longValue
                lastRevision = 0L
                pairingAction = PhaseAction(
                    sequence,
                    PhoneUseSetupJob("pairing-handshake:$longValue", session, longValue, until),
                )
                return fetched
            }
        }
        return null
    }

    /**
     * Each call bumps sequence and replaces any earlier helper action with a new id.
     */
    fun startHelper(session: Long, until: Long): PhaseAction? {
        if (session != generation) return null
        sequence += 1
        val id = sequence
        helperAction = PhaseAction(
            id,
            PhoneUseSetupJob("helper:$session", session, revision, until),
        )
        return helperAction
    }

    /**
     * Passes only if the candidate is above floor and equals both revision and lastRevision, no
     * pairing action exists, and any pending record carries this revision and is at most 35000 old
     * on clock. For example, a record stamped at 100000 still passes at 135000 but not at 135001.
     */
    fun canStartPairing(candidate: Long, session: Long): Boolean {
        if (candidate <= floor) return false
        if (!matchesRevision(session, candidate)) return false
        if (lastRevision != candidate) return false
        if (pairingAction != null) return false
        val record = pendingEndpoint ?: return true
        if (record.generation != candidate) return false
        return (clock.invoke() as Long) - record.timestamp <= 35000L
    }

    /**
     * The given endpoint must be the connected one. This call then promotes the first queued
     * endpoint, drops every queued copy of it by address and port, and returns it. An empty queue
     * returns null and leaves nothing connected.
     */
    fun pickNextEndpoint(session: Long, endpoint: AdbEndpoint): AdbEndpoint? {
        if (session != generation) return null
        val current = connectedEndpoint ?: return null
        if (!sameEndpoint(current, endpoint)) return null
        connectedEndpoint = null
        val next = pendingEndpoints.firstOrNull() ?: return null
        val list = ArrayList<AdbEndpoint>()
        for (item in pendingEndpoints) {
            val candidate = item as AdbEndpoint
            if (!sameEndpoint(candidate, next)) list.add(candidate)
        }
        pendingEndpoints = ArrayList(list)
        discoveredEndpoints.add(next)
        connectedEndpoint = next
        return next
    }

    /**
     * Remaining time on clock until deadline, clamped at 0; also 0 when no window is open.
     */
    fun timeLeft(): Long {
        val end = deadline
        if (end == 0L) return 0L
        val left = end - (clock.invoke() as Long)
        return if (left < 0L) 0L else left
    }

    /**
     * Idle means nothing is connected or queued and the window takes no more: it is closed,
     * absent, past its deadline, or already holds three discovered endpoints.
     */
    fun isIdle(): Boolean {
        if (connectedEndpoint != null) return false
        if (!pendingEndpoints.isEmpty()) return false
        return sessionClosed || deadline == 0L || (clock.invoke() as Long) >= deadline || discoveredEndpoints.size >= 3
    }

    /**
     * Succeeds only for the current connect action's id, so a late result from an earlier
     * startConnect is ignored.
     */
    fun acceptConnection(session: Long, actionId: Long): Boolean {
        if (session != generation) return false
        val action = connectAction ?: return false
        if (action.id != actionId) return false
        connectAction = null
        deadline = 0L
        connectedEndpoint = null
        pendingEndpoints = ArrayList()
        sessionClosed = true
        return true
    }

    /**
     * Fires only once clock reaches deadline; unlike acceptConnection, it also drops the helper
     * action.
     */
    fun expire(session: Long): Boolean {
        if (session != generation || deadline == 0L || (clock.invoke() as Long) < deadline) return false
        connectAction = null
        helperAction = null
        deadline = 0L
        connectedEndpoint = null
        pendingEndpoints = ArrayList()
        sessionClosed = true
        return true
    }

    /**
     * All three flags must hold and the window must still be open. Approval records the session,
     * clears the helper action and deadline, and keeps the connect action.
     */
    fun markApproved(session: Long, connected: Boolean, helperReady: Boolean, verified: Boolean): Boolean {
        if (session != generation) return false
        if (connected && helperReady && verified) {
            if (deadline == 0L || (clock.invoke() as Long) >= deadline) return false
            approvedSession = session
            helperAction = null
            deadline = 0L
            return true
        }
        return false
    }

    /**
     * Seeing the pending endpoint again while lastRevision is valid only refreshes its timestamp.
     * Otherwise a revision is fetched when lastRevision or revision is not above 0 and floor, and
     * a null fetch records nothing. A new record gets the next endpointCounter id and the current
     * sequence.
     */
    fun recordEndpoint(endpoint: AdbEndpoint) {
        val record = pendingEndpoint
        if (record != null && sameEndpoint(record.endpoint, endpoint)) {
            val last = lastRevision
            if (last > 0L && last > floor) {
                pendingEndpoint = EndpointRecord(record.endpoint, record.id, record.generation, (clock.invoke() as Long), record.revision)
                return
            }
        }
        val source = valueSource
        if (record != null) {
            val last = lastRevision
            if (last <= 0L || last <= floor) {
                val fetched = source() as Long? ?: return
                lastRevision = fetched
                revision = fetched
            }
        }
        val current = revision
        if (current <= 0L || lastRevision <= 0L || current <= floor) {
            val fetched = source() as Long? ?: return
            lastRevision = fetched
            revision = fetched
        }
        endpointCounter += 1
        val id = endpointCounter
        pendingEndpoint = EndpointRecord(endpoint, id, revision, (clock.invoke() as Long), sequence)
    }

    /**
     * Returns true only when the endpoint becomes the connected one. Endpoints already discovered
     * or queued are ignored. With another endpoint connected, the new one is queued, false is
     * returned, and pickNextEndpoint promotes it later.
     */
    fun tryAddEndpoint(session: Long, endpoint: AdbEndpoint): Boolean {
        if (session != generation || deadline == 0L || (clock.invoke() as Long) >= deadline || discoveredEndpoints.size >= 3) return false
        if (discoveredEndpoints.any { sameEndpoint(it, endpoint) }) return false
        if (pendingEndpoints.any { sameEndpoint(it, endpoint) }) return false
        if (connectedEndpoint != null) {
            pendingEndpoints.add(endpoint)
            return false
        }
        discoveredEndpoints.add(endpoint)
        connectedEndpoint = endpoint
        return true
    }

    /**
     * Opens a fresh window ending at until and empties all endpoint lists. The returned action's
     * id is the bumped sequence, which acceptConnection must be given back.
     */
    fun startConnect(session: Long, until: Long): PhaseAction? {
        if (session != generation) return null
        sequence += 1
        deadline = until
        discoveredEndpoints = ArrayList()
        connectedEndpoint = null
        pendingEndpoints = ArrayList()
        sessionClosed = false
        val id = sequence
        connectAction = PhaseAction(
            id,
            PhoneUseSetupJob("connect:$id", session, revision, until),
        )
        return connectAction
    }

    /**
     * Sets both revision fields to a positive new value and drops the pending endpoint and pairing
     * action, so pairing starts over against the new value.
     */
    fun updateRevision(session: Long, newRevision: Long) {
        if (session != generation || newRevision <= 0L) return
        revision = newRevision
        lastRevision = newRevision
        pendingEndpoint = null
        pairingAction = null
        sequence += 1
    }

    /**
     * Starts a new generation and clears counters, actions, the window and the endpoint lists.
     * revision takes initialRevision, but lastRevision stays 0, so pairing waits for
     * recordEndpoint or updateRevision.
     */
    fun reset(session: Long, base: Long, initialRevision: Long) {
        generation = session
        baseline = base
        sequence = 0L
        endpointCounter = 0L
        pendingEndpoint = null
        pairingAction = null
        connectAction = null
        helperAction = null
        handshakeId = 0L
        approvedSession = 0L
        lastRevision = 0L
        floor = 0L
        deadline = 0L
        discoveredEndpoints = ArrayList()
        connectedEndpoint = null
        pendingEndpoints = ArrayList()
        sessionClosed = false
        revision = initialRevision
    }

    fun matchesRevision(session: Long, candidate: Long): Boolean =
        session == generation && candidate > 0L && candidate == revision

    /**
     * Clears the pairing action only when its job's attemptId equals the candidate and the
     * candidate also matches revision.
     */
    fun acceptHelper(session: Long, candidate: Long): Boolean {
        if (!matchesRevision(session, candidate)) return false
        val action = pairingAction ?: return false
        val job = action.job ?: return false
        if (!(job.attemptId == candidate)) return false
        pairingAction = null
        return true
    }

    companion object {
        /**
         * Compares only port and address.
         */
        fun sameEndpoint(endpoint: AdbEndpoint, other: AdbEndpoint): Boolean =
            endpoint.port == other.port && endpoint.address == other.address
    }
}

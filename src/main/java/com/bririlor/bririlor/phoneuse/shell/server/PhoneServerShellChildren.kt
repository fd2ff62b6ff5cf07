package com.bririlor.bririlor.phoneuse.shell.server

/**
 * The `shell` op's live children. [destroyAll] snapshots under [lock] and terminates AFTER releasing it,
 * so a slow termination never holds the lock against [register] or [unregister].
 */
class PhoneServerShellChildren(
    private val processGroup: PhoneServerProcessGroup = PhoneServerProcessGroup(),
) {
    private val lock = Any()
    private val children = LinkedHashSet<Process>()
    /**
     * Never reset. Once closed, the tracker stays closed.
     */
    private var closed = false

    /** Tracks [process]; returns false without tracking it once [close] has been called. */
    fun register(process: Process): Boolean =
        synchronized(lock) {
            // A rejected process is not tracked, so destroyAll will never reach it. The caller
            // must stop it.
            if (closed) false
            else { children += process; true }
        }

    fun unregister(process: Process) {
        synchronized(lock) { children -= process }
    }

    /** After this, [register] rejects every new child. */
    fun close() {
        synchronized(lock) { closed = true }
    }

    /**
     * Stops tracking every current child and terminates each through [PhoneServerProcessGroup.terminate],
     * best-effort. Returns how many were swept.
     */
    fun destroyAll(): Int {
        // Clearing under the lock means two concurrent destroyAll calls never terminate the same
        // child twice. An unregister after the snapshot is a no-op.
        val snapshot = synchronized(lock) { children.toList().also { children.clear() } }
        for (p in snapshot) {
            // A failing termination does not stop the remaining children from being swept.
            runCatching { processGroup.terminate(p) }
        }
        return snapshot.size
    }

    fun count(): Int = synchronized(lock) { children.size }
}

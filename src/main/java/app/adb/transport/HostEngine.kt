package app.adb.transport

/** The helper host as its users see it: its state, read under its lock. */
abstract class HostEngine {
    // Guards the host's state; Java callers read it as a field.
    @JvmField
    val stateLock: Any = Any()

    abstract fun state(): HostState

    /**
     * Asks the helper to bring the app back; [stillWanted] is asked right before the request goes
     * out and stops it when it answers a reason (non-null).
     */
    abstract fun request(request: HostRequest, stillWanted: () -> Any?): HostResult
}

package app.runtime

import android.content.Context

/**
 * Process-wide holder for long-lived services, created lazily on first use.
 */
internal object ServiceHolder {
    private val lock = Object()
    @Volatile private var cachedManager: app.runtime.AgentSession? = null
    @Volatile private var cachedStore: app.runtime.CodexProcessManager? = null
    private val lazyTransport = lazy(app.common.Clock(3))

    /**
     * Both getters share one lock, and the second null check inside it means each service is built
     * at most once even under concurrent first calls. The application context is stored when
     * available, so the holder never keeps a short-lived Context alive.
     */
    fun getStore(context: Context): app.runtime.CodexProcessManager =
        cachedStore ?: synchronized(lock) {
            cachedStore ?: app.runtime.CodexProcessManager(context.applicationContext ?: context)
                .also { cachedStore = it }
        }

    fun getManager(context: Context): app.runtime.AgentSession =
        cachedManager ?: synchronized(lock) {
            cachedManager ?: app.runtime.AgentSession(context.applicationContext ?: context)
                .also { cachedManager = it }
        }

    // A service only counts as busy once it has been created and has left the idle phase.
    fun isBusy(owner: app.runtime.LeaseOwner): Boolean = when (owner) {
        app.runtime.LeaseOwner.CLAUDE ->
            cachedManager?.let { it.state.snapshot().phase != app.runtime.IdlePhase.IDLE } == true
        app.runtime.LeaseOwner.CODEX ->
            cachedStore?.let { it.stateStore.snapshot().phase != app.runtime.IdlePhase.IDLE } == true
        // Tooling has no cached service here, so it never reports busy.
        app.runtime.LeaseOwner.TOOLING -> false
        app.runtime.LeaseOwner.NONE -> false
    }

    /**
     * Process-lifetime [app.task.TurnRegistry] instance, created on first access.
     */
    val transport: app.task.TurnRegistry
        get() = lazyTransport.value as app.task.TurnRegistry
}

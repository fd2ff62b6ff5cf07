package app.phoneuse

import app.diagnostics2.DeviceDiagnostics
import java.util.concurrent.Future

/**
 * Retries the pairing step of [repository] after a pairing failure: the pairing window of the
 * failed generation opens again, unless setup is blocked (stopped by the user, or the phone is
 * locked), when the retry is dropped and the user starts setup again.
 */
class SetupRetryCoordinator(private val repository: PhoneUseRepository) {
    val lock = Any()

    /** The retry queued last; null when none waits. */
    @Volatile
    var pendingRetry: Future<*>? = null

    /** Schedules the retries; the coordinator does it itself. */
    val scheduler: SetupRetryCoordinator get() = this

    /** The generation a retry is for: the running session's, 0 while phone use is off. */
    fun generationSource(): Long = repository.store.current().let { if (it.enabled) it.generation else 0L }

    fun isBlocked(): Boolean = repository.preferences.userStopped || repository.isDeviceLocked()

    /** A blocked retry is not queued, and one that waits is dropped. */
    fun onBlocked() {
        pendingRetry?.cancel(false)
        pendingRetry = null
        DeviceDiagnostics.log("CTL_SETUP_RETRY_BLOCKED", repository.store.current().generation)
    }

    /** Queues the pairing step of [generation] again after [failure]; false when that session no longer runs. */
    fun scheduleRetry(generation: Long, failedAtElapsedMillis: Long, failure: PhoneUseFailure): Boolean {
        if (!repository.isActive(generation)) return false
        DeviceDiagnostics.log("CTL_SETUP_RETRY", generation, "failure" to failure.name, "failedAtMs" to failedAtElapsedMillis)
        pendingRetry = repository.scheduler.submit { repository.beginPairing(generation) }
        return true
    }
}

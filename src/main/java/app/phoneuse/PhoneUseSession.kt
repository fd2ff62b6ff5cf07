package app.phoneuse

import app.events.PhoneUseEventEmitter
import app.runtime.CommandHandler
import app.runtime.DispatchLambda
import app.runtime.PhoneUseSessionCleanup
import app.service.ServiceConnectionMonitor
import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint

/**
 * Several parameters share a type (the cleanup pair, the lifecycle pair, the dispatch lambdas).
 * Swapping them positionally still compiles.
 */
internal class PhoneUseSession(
    val sessionMonitor: Any,
    val connection: DispatchLambda,
    val sessionCleanupCallbacks: PhoneUseCallbacks,
    val notifyState: PhoneUseAction,
    val stateCoordinator: ServiceConnectionMonitor,
    val commandDispatcher: CommandHandler,
    val sessionCleanup: PhoneUseSessionCleanup,
    val snapshotProvider: PhoneUseSessionCleanup,
    val recoveryCoordinator: PhoneUseSessionLifecycle,
    val dismissManagedInterruption: DispatchLambda,
    val eventEmitter: PhoneUseEventEmitter,
    val sessionLifecycle: PhoneUseSessionLifecycle,
) {
    var endpoint: AdbEndpoint? = null
    /**
     * Starts at 0 for each session instance.
     */
    var restoreAttempts: Int = 0
}

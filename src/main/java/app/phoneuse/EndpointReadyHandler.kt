/*
 * Reacts to an endpoint for a session: ignores it unless the session and generation are current,
 * then completes the future, records the endpoint under the state lock and publishes state.
 */
package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import java.util.concurrent.CompletableFuture

internal class EndpointReadyHandler(
    private val repository: PhoneUseRepository,
    private val sessionId: Long,
    private val generation: Long,
    private val endpointFuture: CompletableFuture<AdbEndpoint>,
) : Function1<AdbEndpoint, Unit> {
    override fun invoke(endpoint: AdbEndpoint) {
        if (!repository.isCurrent(sessionId, generation)) return
        // complete returns false once the future is done, so a second endpoint neither records nor
        // publishes.
        if (endpointFuture.complete(endpoint)) {
            synchronized(repository.stateLock) {
                repository.session.recordEndpoint(endpoint)
            }
            repository.publishState()
        }
    }
}

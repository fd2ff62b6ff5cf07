/*
 * On a failure, disconnects the session's engine, fails the session with HELPER_UNHEALTHY, then
 * enqueues a status callback task for the method-channel result. The throwable itself is not used.
 */
package app.phoneuse

import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.adb.transport.StopReason
import app.adb.transport.HostEngine
import app.runtime.StatusCallbackTask

internal class UserStoppedHandler(
    private val repository: PhoneUseRepository,
    private val sessionId: Long,
    private val engine: HostEngine,
    private val result: MethodResult,
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        val stopReason = StopReason.USER_STOPPED
        repository.disconnect(sessionId, engine)
        repository.failSession(sessionId, FailureReason2.HELPER_UNHEALTHY)
        repository.enqueue(StatusCallbackTask(result, 10))
    }
}

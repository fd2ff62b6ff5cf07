package app.phoneuse

/**
 * The main thread's later check of a return to the app (CallbackDispatcher's return-confirmation
 * path, which must not block the main thread): run [debounceMs] after the return started, it
 * applies the advisory when the app came to the front or the published state changed since
 * [observationStamp]; otherwise it reports the return unconfirmed and runs [onTimeout].
 */
class TaskScopedRunnable(
    private val coordinator: PhoneReturnCoordinator,
    private val observationStamp: Any?,
    private val confirmedViaObservation: Boolean,
    private val debounceMs: Long,
    private val onTimeout: Function0<*>,
) : Runnable {
    override fun run() {
        val observed = synchronized(coordinator.lock) {
            coordinator.settingsProvider() != observationStamp || coordinator.isReady()
        }
        coordinator.updateReturnAdvisory(confirmedViaObservation, observed)
        if (!observed) {
            coordinator.logReturnUnconfirmed(debounceMs, confirmedViaObservation)
            onTimeout.invoke()
        }
    }
}

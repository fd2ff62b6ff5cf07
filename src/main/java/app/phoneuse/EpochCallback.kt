package app.phoneuse

/**
 * Bus callbacks of a return started for [epoch]. Kind 0 shows the return advisory while the app
 * is not in front yet, and hides it once it is.
 */
internal class EpochCallback(
    private val coordinator: PhoneReturnCoordinator,
    private val epoch: Long,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val current = coordinator.currentState().generation == epoch
            coordinator.updateReturnAdvisory(!current, synchronized(coordinator.lock) { coordinator.isReady() })
            true
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}

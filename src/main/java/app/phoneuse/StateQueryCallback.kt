package app.phoneuse

/** Checks on the return coordinator's state; kind 1: whether [generation] is still the current one. */
class StateQueryCallback(
    private val coordinator: PhoneReturnCoordinator,
    private val generation: Long,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        1 -> coordinator.currentState().generation == generation
        else -> throw IllegalArgumentException("kind $kind")
    }
}

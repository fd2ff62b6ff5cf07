package app.phoneuse

import app.runtime.KeepAliveState
import task.ActiveTask

/** A value read from the phone-use repository [owner]; [kind] picks which one. */
class CursorView(val owner: PhoneUseRepository, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // The published snapshot.
        0 -> owner.store.current()
        // The activity in front, which settings screens are started from.
        1 -> owner.currentActivity
        // The generation whose wireless-debugging step was coordinated last.
        5 -> owner.coordinatedGeneration
        // Whether setup reached its last step.
        6 -> owner.store.current().setup?.phase == ControllerStep.COMPLETE
        // Setup starts over: the recorded issue, the confirmation and the coordination are cleared.
        7 -> {
            owner.status = null
            owner.flag.set(false)
            owner.coordinatedGeneration = -1L
            Unit
        }
        // The setup issue recorded last.
        8 -> owner.status
        // The agent's task and turn, when a turn owns its conversation.
        9 -> owner.returnCoordinator.agentSession?.let { ActiveTask(it.nativeInstanceToken, it.clientTurnUuid) }
        // The gate's readings.
        12 -> owner.connectionMonitor.getNetworkState().connected
        13 -> owner.preferences.userStopped || PhoneUseStop.requested.get()
        14 -> !owner.isDeviceLocked()
        15 -> owner.store.current().let { it.trustedNetwork || it.currentNetworkApprovedForSession }
        16 -> owner.host
        17 -> owner.preferences.isPaired()
        18 -> owner.setupObserver.isIgnoringBatteryOptimizations2() == true && KeepAliveState.ready
        else -> throw IllegalArgumentException("kind $kind")
    }
}

package app.notice

/**
 * What the capsule shows: its phase, the agent's activity, the status text and its detail, and
 * the handoff that holds, if any. Read and written on the main thread.
 */
class CapsuleState {
    @JvmField var keyHandle: DotState = DotState.WORKING
    @JvmField var lock: GestureMode = GestureMode.NONE
    @JvmField var config: String? = null
    @JvmField var primitiveSet: String? = null
    @JvmField var owner: HandOff? = null
}

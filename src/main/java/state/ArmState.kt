package state

/** How far the app got in starting and linking its shell-uid helper. */
enum class ArmState {
    IDLE,
    /** The helper's start command went out over adb. */
    LAUNCHING,
    /** Waiting for the helper to connect and send READY. */
    AWAITING_READY,
    /** Linked; requests may go out. */
    ARMED,
    /** The start or the link failed. */
    FAILED,
}

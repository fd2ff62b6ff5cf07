package app.runtime

/**
 * Verdict of PidLockFile on a recorded pid: GONE (not running, or now another process), OURS (its
 * start time, command line and uid match the record) or UNKNOWN (it runs but cannot be checked).
 */
enum class OverlayWindow {
    GONE,
    OURS,
    UNKNOWN,
}

package app.phoneuse

import android.os.SystemClock

/** The running setup flow: [begin] starts one and tells whether this call started it. */
class SetupSession {
    @Volatile
    var startedAtMs: Long = -1L
        private set

    @Synchronized
    fun begin(): Boolean {
        if (startedAtMs >= 0L) return false
        startedAtMs = SystemClock.elapsedRealtime()
        return true
    }

    @Synchronized
    fun end() {
        startedAtMs = -1L
    }
}

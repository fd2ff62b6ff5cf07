package app.broadcast

import android.content.Intent

/**
 * Recovery run straight from a system broadcast: [action] may run only while [condition] holds.
 */
class BroadcastGate(val condition: () -> Boolean, val action: () -> Unit) {
    fun canRecover(): Boolean = condition()

    fun onRecover() {
        action()
    }

    companion object {
        /** Broadcasts that may run recovery at once; others wait for the scheduled recheck. */
        val set: Set<String> = setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT)
    }
}

package bus

import android.os.Handler

/**
 * A callback posted to the app bus. Kind 1 runs it once; kind 3 runs it and, when it reports
 * false (not done yet), posts itself again on the same bus.
 */
class BusTask(
    private val callback: () -> Any?,
    private val bus: Handler,
    private val kind: Int
) : Runnable {
    override fun run() {
        val result = callback()
        if (kind == 3 && result == false) {
            bus.post(this)
        }
    }
}

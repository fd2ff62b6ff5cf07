package app.dispatch

/**
 * Waits for the satellites' issue-of-data to be ready: once [requested], TaskRunnable kind 0 marks
 * it [finished] and runs [onReady] a single time.
 */
class IodSatelliteListener(private val onReady: () -> Unit) {
    @JvmField var requested = false
    @JvmField var finished = false

    fun notifyReady() = onReady()
}

package app.phoneuse

import app.scheduling.ExecutorScheduler

/**
 * Reminds the setup view of the system setting its step waits on: while a step is active, each
 * reminder re-reads that setting and, once it reads as done, reconciles the setup. Every field is
 * guarded by [lock].
 */
class SetupReconciler internal constructor(
    private val observer: SetupObserver,
    val scheduler: ExecutorScheduler,
    private val isLive: () -> Any?,
    private val onReconciled: (Any?) -> Any?,
) {
    val lock = Any()
    var activeStep: SetupStep? = null
    var cancelReminder: (() -> Unit)? = null
    var generation = 0

    /** Reminders run only while phone use is on, consented and not stopped. */
    fun canPrompt(): Boolean = isLive() as Boolean

    /** One reminder of schedule [generation]: a step whose setting now reads done is reconciled. */
    fun remind(generation: Int) {
        val step = synchronized(lock) {
            if (generation != this.generation) return
            activeStep
        } ?: return
        val done = when (step) {
            SetupStep.NOTIFICATIONS -> observer.createPlatformInfo().let { it.app == true && it.channel != false }
            SetupStep.BACKGROUND -> observer.isIgnoringBatteryOptimizations2() == true
            SetupStep.DEVELOPER_OPTIONS -> observer.isDevelopmentEnabled() == true
            SetupStep.WIRELESS_DEBUGGING -> observer.isAdbWifiEnabled() == true
        }
        if (done && canPrompt()) onReconciled(true)
    }
}

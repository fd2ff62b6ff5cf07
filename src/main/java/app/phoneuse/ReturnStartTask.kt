package app.phoneuse

import app.diagnostics2.DeviceDiagnostics

/**
 * Brings the app back for [conversationId] through the helper host's [launcher]; when the host
 * cannot start it, the app starts its own activity.
 */
internal class ReturnStartTask(
    private val launcher: (String?) -> Boolean,
    private val conversationId: String?,
    private val epoch: Long,
    private val coordinator: PhoneReturnCoordinator,
) : Runnable {
    override fun run() {
        val viaHost = runCatching { launcher(conversationId) }.getOrDefault(false)
        val started = viaHost || coordinator.startKevaActivityForReturn(ReturnReason.AWAITING_USER, conversationId)
        DeviceDiagnostics.log("CTL_RETURN_LAUNCH", epoch, "viaHost" to viaHost, "started" to started)
    }
}

package app.startup

import app.phoneuse.ForegroundStarter
import app.task.TaskTurnKey
import kotlin.jvm.internal.Ref

/**
 * Runs when the app's start was not confirmed within the wait: while the return is still wanted,
 * the starter's notice is posted for [intent] and [handler], and [notified] records whether it was.
 */
internal class StartConfirmationCallback(
    private val stillValid: () -> Any?,
    private val notified: Ref.ObjectRef<Boolean?>,
    private val starter: ForegroundStarter,
    private val intent: String?,
    private val handler: TaskTurnKey?,
) : () -> Unit {
    override fun invoke() {
        if (stillValid() as Boolean) notified.element = starter.notifier.call(intent, handler) as Boolean
    }
}

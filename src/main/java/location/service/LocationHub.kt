package location.service

import app.runtime.TaskAlertPlatform
import app.task.PendingKind
import app.task.PendingTaskAlerts
import app.task.TaskAlertDisposition
import app.task.TaskStatusTracker
import app.task.TaskTurnKey
import app.task.WakeLockHolder

/**
 * The task attention pipeline: takes the terminal outcome of each task turn, lets
 * [wakeLockHolder] decide its alert, posts the alert through [notificationPlatform] and keeps it
 * pending under its conversation until a later turn withdraws it. Destructures into the pending
 * alerts and the platform.
 */
class LocationHub {
    private lateinit var clock: () -> Long
    private lateinit var wakeLockHolder: WakeLockHolder
    private lateinit var notificationPlatform: TaskAlertPlatform
    private lateinit var pendingAlerts: PendingTaskAlerts

    internal constructor(
        clock: () -> Long,
        wakeLockHolder: WakeLockHolder,
        notificationPlatform: TaskAlertPlatform,
    ) {
        this.clock = clock
        this.wakeLockHolder = wakeLockHolder
        this.notificationPlatform = notificationPlatform
        this.pendingAlerts = PendingTaskAlerts()
    }

    internal operator fun component1(): PendingTaskAlerts = pendingAlerts

    internal operator fun component2(): TaskAlertPlatform = notificationPlatform

    /** Takes the terminal [outcome] of the turn [key] and returns whether its alert was shown. */
    fun recordOutcome(key: TaskTurnKey, outcome: PendingKind): TaskAlertDisposition {
        val post = wakeLockHolder.alertFor(key, outcome)
        // A failure to build or post the alert leaves it not shown; the outcome is still taken.
        val shown = post != null && runCatching {
            val notificationId = TaskStatusTracker.hashTurnKey(key, post.kind, "")
            notificationPlatform.post(notificationId, wakeLockHolder.build(key, post, notificationId)).also { posted ->
                if (posted) {
                    synchronized(pendingAlerts.lock) {
                        pendingAlerts.byConversation.getOrPut(key.appConversationId) { LinkedHashMap() }[notificationId] = key
                    }
                }
            }
        }.getOrDefault(false)
        return TaskAlertDisposition(shown)
    }
}

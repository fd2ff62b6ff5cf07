package location.service

import app.gnss.CollectionController
import app.gnss.CursorReason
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
 *
 * The location engine uses the same class in its hub form ([LocationHub] of kind and flag): three
 * slots its callers fill and read ([first], [second], [third]); a collection hub has the
 * collection proxy's state ([CursorReason]) in [first], and [startCollector] starts it.
 */
class LocationHub {
    /** The hub form's kind and its three slots; 0 and null in the pipeline form. */
    @JvmField var kind: Int = 0
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null

    constructor(kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) {
        this.kind = kind
    }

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

    /** Starts raw collection on the collection proxy in [first], unless it already runs. */
    fun startCollector() {
        val reason = first as? CursorReason ?: return
        synchronized(reason) {
            if (!reason.kind || reason.paused) {
                (reason.controller as? CollectionController)?.startBasicCollect()
                reason.kind = true
                reason.paused = false
            }
        }
    }

    companion object {
        /** Logs that [hub]'s handler is bound, with the time given (-1 when none). */
        @JvmStatic
        fun logPhoneStatus(hub: LocationHub, time: Long) {
            logging.Logger.info("CollectionManagerProxy", "hub ${hub.kind} bound, time $time")
        }
    }
}

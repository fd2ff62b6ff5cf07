package location.service

import androidx.core.app.NotificationManagerCompat
import app.gnss.CollectionController
import app.gnss.CursorReason
import app.runtime.ServiceHolder
import app.runtime.TaskAlertPlatform
import app.task.PendingKind
import app.task.PendingTaskAlerts
import app.task.Post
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
        return TaskAlertDisposition(post != null && show(key, post, TaskStatusTracker.hashTurnKey(key, post.kind, "")))
    }

    /**
     * Marks the turn [key] terminal on its alert: the outcome that the turn registry recorded for it
     * decides the alert, posted as [notificationJobId]. Returns whether it was shown.
     */
    fun markTerminal(key: TaskTurnKey, notificationJobId: Int): Boolean {
        val outcome = ServiceHolder.transport.terminalRecord(key)?.outcome ?: return false
        val post = wakeLockHolder.alertFor(key, outcome) ?: return false
        return show(key, post, notificationJobId)
    }

    /**
     * The alert [notificationJobId] of the turn [key] replaces the ones its conversation still shows
     * from earlier turns: those are cancelled and no longer kept pending.
     */
    fun cancel(key: TaskTurnKey, notificationJobId: Int) {
        val earlier = synchronized(pendingAlerts.lock) {
            val shown = pendingAlerts.byConversation[key.appConversationId] ?: return
            shown.keys.filter { it != notificationJobId }.onEach { shown.remove(it) }
        }
        for (id in earlier) NotificationManagerCompat.from(notificationPlatform.notifier.context).cancel(id)
    }

    /** Posts [post] for [key] as [notificationId] and keeps it pending under its conversation; true when shown. */
    private fun show(key: TaskTurnKey, post: Post, notificationId: Int): Boolean =
        // A failure to build or post the alert leaves it not shown; the outcome is still taken.
        runCatching {
            notificationPlatform.post(notificationId, wakeLockHolder.build(key, post, notificationId)).also { posted ->
                if (posted) {
                    synchronized(pendingAlerts.lock) {
                        pendingAlerts.byConversation.getOrPut(key.appConversationId) { LinkedHashMap() }[notificationId] = key
                    }
                }
            }
        }.getOrDefault(false)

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

package app.task

/**
 * Task alerts still shown, by conversation. Every map here is read and written only while holding
 * [lock].
 */
internal class PendingTaskAlerts {
    val lock = Any()

    /** Conversation id to the alerts shown for it: notification id to the turn the alert reports. */
    val byConversation = HashMap<String, LinkedHashMap<Int, TaskTurnKey>>()
}

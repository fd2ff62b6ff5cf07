package app.recent

/**
 * One record of the three-entry recent list that app.core.SessionState.addRecent keeps: records
 * with the same [id] are the same record, whose [state] and [timestamp] are updated in place.
 */
class RecentItem(val id: String, var state: Int, var timestamp: Long) {
    override fun equals(other: Any?): Boolean = other is RecentItem && other.id == id

    override fun hashCode(): Int = id.hashCode()
}

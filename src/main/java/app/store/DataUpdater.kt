package app.store

/**
 * A data store's update entry as its initializers see it: runs [transform] on the current data and
 * stores and returns what it gives back.
 */
interface DataUpdater {
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}

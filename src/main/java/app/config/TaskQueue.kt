package app.config

/**
 * Items waiting for [callback], drained in order by TaskRunnable kind 11 while [running]; [items] and
 * [running] are read and written only while holding [lock].
 */
class TaskQueue(@JvmField val callback: (Any?) -> Unit) {
    @JvmField val lock = Any()
    @JvmField val items = ArrayDeque<Any?>()
    @JvmField var running = false
}

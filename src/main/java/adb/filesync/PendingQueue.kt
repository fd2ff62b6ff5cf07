package adb.filesync

/**
 * Rate-limits a listing's progress callback: [callback] runs at most once per [intervalNanos]
 * of [clock].
 */
class PendingQueue(
    val callback: () -> Any?,
    val clock: () -> Any? = { System.nanoTime() },
    val intervalNanos: Long = PhoneFileTransfer.ONE_SECOND_NANOS,
) {
    var lastTick: Long? = null
}

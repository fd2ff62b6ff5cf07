package app.phoneuse2

/**
 * Sleeps for millis. If interrupted, it sets the interrupt flag again and rethrows.
 */
fun pauseForReadiness(millis: Long) {
    try {
        Thread.sleep(millis)
    } catch (e: InterruptedException) {
        // Restore the interrupt flag before handing the interruption on.
        Thread.currentThread().interrupt()
        throw e
    }
}

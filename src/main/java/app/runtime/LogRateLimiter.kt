package app.runtime

/**
 * Bounded queue of log lines (at most 256 lines and 8 MiB of UTF-8 text).
 * When a line would exceed either bound, the queue is replaced by a single
 * overflow event, which then counts further lines of the same generation.
 */
internal class LogRateLimiter {
    val entries = ArrayDeque<Any>()
    var totalBytes: Long = 0L
    var count = 0
    private var currentWindow: ProtocolBufferOverflowEvent? = null

    /**
     * Returns true when the queue overflowed and was replaced by a single
     * ProtocolBufferOverflowEvent. Returns false when the line was queued
     * or counted as dropped by the current overflow event.
     */
    fun recordLine(
        line: String,
        generation: Long,
    ): Boolean {
        val nowMs = System.currentTimeMillis()
        val current = currentWindow
        // While an overflow window for this generation is open, every line is only counted as
        // dropped. Only a different generation leaves the window.
        if (current != null && current.processGeneration == generation) {
            current.droppedLines += 1
            return false
        }
        // Size is counted in UTF-8 bytes, e.g. "é" counts 2.
        val size = line.toByteArray(Charsets.UTF_8).size.toLong()
        // The 257th line, or any line that pushes the total past 8 MiB (8_388_608 bytes),
        // overflows. droppedLines counts the discarded queued lines plus this one.
        if (count >= 256 || totalBytes + size > 8_388_608L) {
            // Begin a new overflow window for the new generation.
            val overflowEvent =
                ProtocolBufferOverflowEvent(
                    count + 1,
                    generation,
                    nowMs,
                )
            entries.clear()
            count = 0
            totalBytes = 0L
            // The overflow event is not counted in count or totalBytes.
            entries.addLast(overflowEvent)
            currentWindow = overflowEvent
            return true
        }

        entries.addLast(
            LogLine(
                line = line,
                generation = generation,
            ),
        )
        count++
        totalBytes += size
        return false
    }
}

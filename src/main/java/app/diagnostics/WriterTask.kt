package app.diagnostics

/**
 * Background task of a [NativeDiagWriter], run on its scheduler. Kind 0, started once the manager
 * has queued its startup events, drains the queue into the day's file right away instead of
 * waiting for the first periodic flush.
 */
internal class WriterTask(
    private val writer: NativeDiagWriter,
    private val kind: Int,
) : Runnable {
    override fun run() {
        writer.flush()
    }
}

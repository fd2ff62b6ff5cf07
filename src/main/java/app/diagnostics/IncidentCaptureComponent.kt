package app.diagnostics

/**
 * collector gets the milliseconds left of the capture budget and returns the snapshot map.
 */
data class IncidentCaptureComponent(
    val name: String,
    val snapshotPath: String,
    @JvmField val collector: (Any?) -> Any?,
)

package app.diagnostics

/**
 * collect fills the map it is given rather than returning one.
 */
data class IncidentCaptureComponent(
    val name: String,
    val snapshotPath: String,
    val collect: (MutableMap<String, Any?>) -> Unit,
)

package app.diagnostics

/**
 * An incident snapshot written to its synced temp file and not yet committed: [paths] holds the
 * temp file, the target it is renamed onto and the incident directory.
 */
data class PreparedIncidentJson(
    val fileName: String,
    val payload: Map<*, *>,
    val paths: PreparedJsonPaths,
)

package adb.filesync

/**
 * A phone path below the shared-storage root: [base] is the scope directory, [path] the full
 * relative path, [relative] the part below [base], and [logicalPrefix] the keva-out placement
 * ("media" or "files") or empty for the other scopes.
 */
data class RemoteTarget(
    val base: String,
    val path: String,
    val relative: String,
    val logicalPrefix: String,
) {
    /** The path reported to the agent: the placement followed by the part below the scope. */
    fun logicalPath(): String =
        if (logicalPrefix.isEmpty()) relative else PhoneFileTransfer.joinPath(logicalPrefix, relative)
}

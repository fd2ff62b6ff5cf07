package adb.filesync

/**
 * Target lookup selected by [kind]: 0 and 4 resolve without the flag (4 requires a result),
 * 1 and 3 resolve with it, 2 creates the output directory unless it is a symbolic link.
 */
internal class DirectoryTask(
    transfer: PhoneFileTransfer,
    val target: RemoteTarget,
    val path: String,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Kinds 1 and 3 are the same lookup, as are 0 and the fallback, except that the fallback
     * rejects a null result.
     */
    override fun invoke(param: Any?): Any? = when (kind) {
        0 -> PhoneFileTransfer.resolveExisting(param as SyncSession, target, path, false)
        1 -> PhoneFileTransfer.resolveExisting(param as SyncSession, target, path, true)
        2 -> {
            val shell = param as ShellRunner
            val root = target.base
            // The link test runs before mkdir -p, so an existing symbolic link at the output
            // directory is reported as LINK rather than followed.
            val output = shell.execute(
                "if [ -L " + PhoneFileTransfer.shellQuote(PhoneFileTransfer.joinPath(path, root)) +
                    " ]; then printf LINK; else mkdir -p -- " +
                    PhoneFileTransfer.shellQuote(PhoneFileTransfer.joinPath(path, root)) +
                    " && printf OK; fi",
            )
            // Any output other than OK, including the empty output of a failed mkdir, ends in this
            // failure.
            if (output.trim() != "OK") {
                PhoneFileTransfer.fail("keva-out directory is a symbolic link")
            }
            Unit
        }

        // Kinds outside 0 to 3 throw NotFoundException when nothing resolves.
        3 -> PhoneFileTransfer.resolveExisting(param as SyncSession, target, path, true)
        else -> PhoneFileTransfer.resolveExisting(param as SyncSession, target, path, false)
            ?: throw NotFoundException()
    }
}

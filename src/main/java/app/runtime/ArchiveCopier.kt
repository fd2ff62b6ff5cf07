package app.runtime

import java.io.File

/** Unpacks an archive into a directory (the Codex engine's .tar.xz into its install dir). */
fun interface ArchiveCopier {
    fun copy(archive: File, destDir: File)
}

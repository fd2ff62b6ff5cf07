package app.runtime

import java.io.File

/**
 * The installer's archive copier, chosen by kind: kind 0 (the Codex engine's) unpacks a .tar.xz
 * into the directory.
 */
class MethodChannelDispatcher(val installer: InstallManager, val kind: Int) : ArchiveCopier {
    override fun copy(archive: File, destDir: File) {
        InstallManager.extractArchive(archive, destDir)
    }
}

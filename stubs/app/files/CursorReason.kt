// Stand-in for kotlin-stdlib's SingleFileState (a private class of kotlin.io's FileTreeWalk), the
// frame of a walk whose start is a plain file.
package app.files

import java.io.File

/** Gives its root once, then null. */
class CursorReason(root: File) : FileWalkFrame(root) {
    private var visited = false

    override fun nextFile(): File? {
        if (visited) return null
        visited = true
        return root
    }
}

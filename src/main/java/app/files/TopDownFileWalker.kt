package app.files

import java.io.File

// Depth-first state: top-down traversal frames.
// Contains directory and its listed children; the directory itself comes first.
// Returns next children on each [nextFile] call
class TopDownFileWalker(
    private val self: FileTreeIterator, root: File
) : FileWalkFrame(root) {

    /**
     * Specifies was the root itself returned or not
     */
    private var rootVisited: Boolean = false

    /**
     * Contains null in case of I/O error
     */
    private var files: Array<File>? = null

    /**
     * Index in `files` array for the next step
     */
    private var filePointer: Int = 0

    override fun nextFile(): File? {
        // The root is returned before listFiles runs, so a directory that cannot be listed is
        // still yielded.
        if (!rootVisited) {
            rootVisited = true
            return root
        }

        // Once every child has been returned, further calls return null without listing again.
        files?.let { files ->
            if (filePointer >= files.size) return null
        }

        if (files == null) {
            files = root.listFiles()

            if (files == null) {
                (self.context as SensorListener).onFail?.invoke(root, DirectoryListException(root))
            }

            // A null or empty listing ends the frame. onFail fires only for null.
            if (files == null || files!!.isEmpty()) return null
        }

        val file = files!![filePointer]
        filePointer++

        return file
    }
}

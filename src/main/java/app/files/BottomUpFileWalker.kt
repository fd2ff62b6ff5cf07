package app.files

import java.io.File

// Depth-first state: bottom-up traversal frames.
// Contains directory and its listed children; the directory itself comes last.
// Returns next children on each [nextFile] call
class BottomUpFileWalker(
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
    private var failed: Boolean = false

    override fun nextFile(): File? {
        // Children are listed on the first call only. failed stops a second listFiles after a
        // failure.
        if (failed.not() && files == null) {
            files = root.listFiles()

            // A failed listing reports onFail once, and the root is still returned below.
            if (files == null) {
                (self.context as SensorListener).onFail?.invoke(root, DirectoryListException(root))
                // Mark it as failed and step into next behaviour.
                failed = true
            }
        }

        files?.let { files ->
            val pointer = filePointer
            if (pointer < files.size) {
                val file = files[pointer]
                filePointer = pointer + 1
                return file
            }
        }

        // The root comes after all children, so children [x, y] give x, y, root, then null.
        if (!rootVisited) {
            rootVisited = true
            return root
        }

        return null
    }
}

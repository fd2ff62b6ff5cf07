package app.files

import java.io.File

// Reported by the file walkers when the children of a directory cannot be listed.
// In this case, `root` is the directory.
class DirectoryListException: FileWalkException {

    /**
     * The message becomes "<root>: Cannot list files in a directory", with no file part.
     */
    internal constructor(root: File): super(root, null, "Cannot list files in a directory")
    internal constructor(root: File, file: File?, reason: String?) : super(root, file, reason)
}

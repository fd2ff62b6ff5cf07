package app.files

import java.io.File

// Depth-first traversal task.
// Returns next children on each [nextFile] call
abstract class FileWalkFrame(val root: File) {

    /**
     * Returns null once the frame is exhausted, and the iterator then pops it.
     */
    abstract fun nextFile(): File?
}

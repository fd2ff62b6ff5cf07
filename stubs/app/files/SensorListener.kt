// Stand-in for kotlin-stdlib's FileTreeWalk (kotlin.io), whose start file, direction and failure
// callback the walk copied in app/files reads; the stdlib keeps those members private.
package app.files

import java.io.File
import java.io.IOException

/** A file tree walk from [root] in [direction]; [onFail] hears of directories that cannot be listed. */
class SensorListener(
    val root: File,
    val direction: FileWalkDirection = FileWalkDirection.TOP_DOWN,
    val onFail: ((File, IOException) -> Unit)? = null,
)

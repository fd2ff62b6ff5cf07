/*
 * Holds the temp, target and directory files for one prepared JSON write.
 */
package app.diagnostics

import java.io.File

data class PreparedJsonPaths(
    val tempFile: File,
    val targetFile: File,
    val directory: File,
) {
    override fun toString(): String =
        "AndroidPreparedJson(temp=$tempFile, target=$targetFile, directory=$directory)"
}

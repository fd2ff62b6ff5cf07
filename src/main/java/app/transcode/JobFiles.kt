/*
 * Holds a job's output and partial files with their inode and device numbers, plus a mutable
 * cleaned flag.
 */
package app.transcode

import java.io.File

class JobFiles(
    val jobId: String,
    val outputFile: File,
    val partialFile: File,
    val overwrite: Boolean,
    val outputHandle: FileHandle?,
    val outputInode: Long,
    val outputDevice: Long,
    val partialInode: Long,
    val partialDevice: Long
) {

    var cleaned: Boolean = false
}

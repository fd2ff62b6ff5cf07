package app.transcode

import java.io.File

/**
 * The inode and device pairs let a path be matched to the file it held when recorded.
 */
internal class JobFiles(
    val jobId: String,
    val outputFile: File,
    val partialFile: File,
    val published: Boolean,
    val identity: FileHandle,
    val outputInode: Long,
    val outputDevice: Long,
    val partialInode: Long,
    val partialDevice: Long
) {

    var cleaned: Boolean = false
}

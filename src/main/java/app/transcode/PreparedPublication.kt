package app.transcode

/**
 * Output and partial-file paths of a job, each with its inode and device number.
 */
data class PreparedPublication(
    val jobId: String,
    val outputPath: String,
    val outputInode: Long,
    val outputDevice: Long,
    val partialPath: String,
    val partialInode: Long,
    val partialDevice: Long,
)

/*
 * Result of a finished transfer: path, byte count, SHA-256 and optional MediaStore id.
 */
package adb.filesync

data class Transfer(
    val path: String,
    val bytes: Long,
    val sha256: String,
    val mediaStoreId: Long? = null) : FrameResult

/*
 * Listing entry for one phone path with size, modification time and type.
 */
package adb.filesync

data class PhoneFileEntry(
    val path: String,
    val size: Long,
    val modifiedAt: Long,
    val type: String?,
    val directory: Boolean)

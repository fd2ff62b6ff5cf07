package filesync

/**
 * Directory-relative file calls that publish a pushed file: a directory handle from
 * [openDirectory] (a negative errno on failure), then reserve, rename or remove names inside it,
 * each returning 0 or a positive errno.
 */
interface DirectoryOperations {
    fun openDirectory(path: String): Long

    fun closeDirectory(handle: Long)

    fun reserveTarget(handle: Long, target: String): Int

    fun removeEmptyTarget(handle: Long, target: String): Int

    fun renameNoReplace(handle: Long, partial: String, target: String): Int

    fun renameOver(handle: Long, partial: String, target: String): Int
}

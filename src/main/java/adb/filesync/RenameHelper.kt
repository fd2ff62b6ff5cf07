/*
 * Renames a partial file onto its final name inside one directory without overwriting. When the
 * no-replace rename returns a retryable code, it falls back to reserve-then-replace.
 */
package adb.filesync

import com.bririlor.bririlor.phoneuse.files.PhoneFilesPublisherMain

object RenameHelper {

    fun renameAtomically(
        syscalls: PhoneFilesPublisherMain,
        parent: String,
        partial: String,
        target: String,
    ): Int {
        val directory = syscalls.openDirectory(parent)
        // A negative handle carries the errno negated, so -13 is returned as 13.
        if (directory < 0) return (-directory).toInt()
        return try {
            when (val result = syscalls.renameNoReplace(directory, partial, target)) {
                0 -> 0
                // EEXIST and ENOTEMPTY both mean the target already exists.
                17, 39 -> 17
                in retryableErrnos -> {
                    // In the fallback, reserveTarget claims the name first, and a nonzero code
                    // from it is returned as is. renameOver then replaces that reservation; if it
                    // fails, the reserved empty target is removed and renameOver's code is
                    // returned.
                    syscalls.reserveTarget(directory, target).let {
                        if (it != 0) return it
                    }
                    syscalls.renameOver(directory, partial, target).also { rc ->
                        if (rc != 0) syscalls.removeEmptyTarget(directory, target)
                    }
                }
                else -> result
            }
        } finally {
            // Runs on every path, including the early return after a failed reservation.
            syscalls.closeDirectory(directory)
        }
    }

    // EINVAL, ENOSYS, EOPNOTSUPP and ENOTSUP (the last two share the same number).
    private val retryableErrnos = setOf(
        22,
        38,
        95,
        95,
    )
}

/*
 * IOException subtype for file-walk failures, carrying a caller's message, a message built from a
 * root, an optional file and an optional reason, or a fixed overflow text when wrapping an
 * IndexOutOfBoundsException.
 */
package app.files

import java.io.File
import java.io.IOException

open class FileWalkException: IOException {
    internal constructor() : super()
    internal constructor(message: String?) : super(message)
    internal constructor(message: String?, cause: Throwable?) : super(message, cause)
    internal constructor(cause: Throwable?) : super(cause)

    internal constructor(root: File, file: File?, reason: String?) : super(buildMessage(root, file, reason))
    internal constructor(cause: IndexOutOfBoundsException) : super(OVERFLOW_MESSAGE, cause)
    internal constructor(message: String?, cause: IndexOutOfBoundsException ) : super("$OVERFLOW_MESSAGE: $message", cause)
}

/**
 * Null parts are skipped, so root "/a", file "/a/b" and reason "denied" give "/a -> /a/b: denied",
 * while root alone gives "/a".
 */
private fun buildMessage(root: File, file: File?, reason: String?): String {
    val string = StringBuilder(root.toString())
    file?.let { it -> string.append(" -> $it") }
    reason?.let { l -> string.append(": $l")
    }
    return string.toString()
}

private const val OVERFLOW_MESSAGE =
    "CodedOutputStream was writing to a flat byte array and ran out of space."

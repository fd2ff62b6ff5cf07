/*
 * Shell failure carrying an HTTP status for callers plus optional detail text.
 */
package adb.filesync

import app.phoneuse2.HttpStatus

internal class PhoneShellException(
    val error: HttpStatus,
    message: String,
    val detail: String?,
) : Exception(message)

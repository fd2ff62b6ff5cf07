/*
 * Shell output paired with the exit status the command reported.
 */
package adb.filesync

data class PublishReport(val line: String, val exitCode: Int)

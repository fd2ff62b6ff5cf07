/*
 * Puts a pushed file in its final place. It runs a script from the owner's sandbox function with
 * the target's parent directory and the source and target file names. The script's trimmed output
 * line decides the result: OK succeeds, EXISTS means the destination appeared in the meantime, and
 * any other text fails.
 */
package adb.filesync

import app.phoneuse2.HttpStatus

internal class PublishFile(
    val owner: PhoneFileTransfer,
    val targetPath: String,
    val storageRoot: String,
    val sourcePath: String,
) : (Any?) -> Any? {
    override fun invoke(param: Any?): Any? {
        val shell = param as ShellRunner
        val sandbox = owner.sandbox
        // With no slash in targetPath, substringBeforeLast returns the whole path as the parent.
        var parent = targetPath.substringBeforeLast('/')
        // Paths under /sdcard are mapped onto the device's storage root.
        if (parent == "/sdcard") {
            parent = storageRoot
        } else if (parent.startsWith("/sdcard/")) {
            // substring(7) keeps the leading slash, so /sdcard/DCIM becomes storageRoot followed
            // by /DCIM.
            parent = storageRoot + parent.substring(7)
        }
        val parentScript = sandbox(
            parent,
            sourcePath.substringAfterLast('/'),
            targetPath.substringAfterLast('/'),
        ) as String
        val parentOutcome = shell.executeWithStatus(parentScript)
        val status = parentOutcome.line.trim()
        if (status != "OK") {
            if (status == "EXISTS") {
                throw PhoneShellException(
                    HttpStatus.DESTINATION_EXISTS,
                    "push target appeared during transfer; it was left unchanged",
                    null,
                )
            }
            throw PhoneShellException(HttpStatus.DEVICE_FILES_FAILED, "push file could not be published", null)
        }
        return Unit
    }
}

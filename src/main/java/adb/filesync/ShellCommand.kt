/*
 * Runs one path-based phone operation against either a sync session or a shell runner, with the
 * operation fixed when the object is built. The two-argument constructors set kind to 0 or 1
 * depending on argument order. The three-argument one takes kind explicitly. None of the
 * constructors keep their PhoneFileTransfer argument.
 */
package adb.filesync

import android.net.Uri
import app.phoneuse2.HttpStatus
import java.io.File
import java.util.Locale

/**
 * Path-based phone operation selected by [kind]: 0 stats through sync, 1 registers the file with the
 * media store and returns its id, 2 returns the device-side SHA-256 digest, any other value deletes the path.
 */
internal class ShellCommand : (Any?) -> Any? {
    val kind: Int
    val path: String

    constructor(transfer: PhoneFileTransfer, path: String, kind: Int) {
        this.kind = kind
        this.path = path
    }

    constructor(path: String) {
        kind = 0
        this.path = path
    }

    constructor(path: String, transfer: PhoneFileTransfer) {
        kind = 1
        this.path = path
    }

    override fun invoke(param: Any?): Any? {
        when (kind) {
            0 -> {
                val sync = param as SyncSession
                return sync.stat(path)
            }

            1 -> {
                val shell = param as ShellRunner
                // The file URI aims the media scanner broadcast at the path. Its output is thrown
                // away.
                val fileUri = Uri.fromFile(File(path)).toString()
                shell.execute(
                    "am broadcast -a android.intent.action.MEDIA_SCANNER_SCAN_FILE -d " +
                        PhoneFileTransfer.shellQuote(fileUri) +
                        " >/dev/null 2>&1",
                )
                // The query filters on _data with single quotes doubled, so a path like it's.jpg
                // is sent as it''s.jpg and stays one SQL string literal.
                val output =
                    shell.execute(
                        "content query --uri content://media/external/file --projection _id --where " +
                            PhoneFileTransfer.shellQuote("_data='${path.replace("'", "''")}'"),
                    )
                val match = PhoneFileTransfer.OUTPUT_PATTERN.find(output)
                // Null when no row matched or the captured id is not a number.
                return match?.groupValues?.get(1)?.toLongOrNull()
            }

            2 -> {
                val shell = param as ShellRunner
                val output = shell.execute("toybox sha256sum " + PhoneFileTransfer.shellQuote(path))
                // The digest is lowercased with Locale.ROOT so the result does not depend on the
                // default locale.
                val digest = PhoneFileTransfer.REPLY_PATTERN.find(output)?.groupValues?.get(1)
                if (digest != null) {
                    return digest.lowercase(Locale.ROOT)
                }
                throw PhoneShellException(
                    HttpStatus.TRANSFER_VERIFY,
                    "device sha256sum returned no digest",
                    null,
                )
            }

            else -> {
                val shell = param as ShellRunner
                val first = PhoneFileTransfer.shellQuote(path)
                val second = PhoneFileTransfer.shellQuote(path)
                val third = PhoneFileTransfer.shellQuote(path)
                // Returns the shell output of the whole chain. The -L test is needed because -e is
                // false for a dangling symbolic link, so -e alone would not show that a link
                // remains.
                return shell.execute(
                    "rm -f -- " + first + " && [ ! -e " + second + " ] && [ ! -L " + third + " ]",
                )
            }
        }
    }
}

package app.update

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/** The outcome of checking an update APK: [ApkReady] to install, or [ApkRejected] with the reason. */
sealed interface ApkCheck

/** The checks an update APK passes before it goes into an install session. */
object ApkInstallChecks {
    /** A SHA-256 digest written as 64 hex digits. */
    val sha256Pattern = Regex("[0-9a-fA-F]{64}")

    /**
     * Copies exactly [size] bytes from [input] to [output] while hashing them. Returns the rejection
     * when the input ends before [size] bytes or their SHA-256 differs from [sha256], else null.
     */
    fun copyVerified(input: InputStream, output: OutputStream, size: Long, sha256: String): ApkRejected? {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var remaining = size
        while (remaining > 0L) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) return ApkRejected("size_mismatch")
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            remaining -= read
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return if (actual.equals(sha256, ignoreCase = true)) null else ApkRejected("sha256_mismatch")
    }
}

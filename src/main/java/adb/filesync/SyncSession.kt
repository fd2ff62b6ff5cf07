/*
 * Speaks the adb sync protocol over one input/output stream pair. Every request is a four-byte id,
 * a little-endian length and a path, and every reply starts with a four-byte id. The peer's
 * feature names, fixed at construction, choose between the v2 and legacy forms of stat and list.
 * All reads go through readBytes, and any unexpected id or length throws through invalid. Replies
 * are matched to requests only by order on the shared streams, so calls on one session must not
 * interleave.
 */
package adb.filesync

import app.phoneuse2.HttpStatus
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Framed SYNC protocol client for one connected Android device. */
internal class SyncSession(
    owner: PhoneFileTransfer,
    input: InputStream,
    val output: OutputStream,
    features: Set<String>,
) {
    /**
     * Wrapped so that readFully can fill each fixed-size frame completely.
     */
    val input = DataInputStream(input)
    val hasStatV2 = "stat_v2" in features
    val hasListV2 = "ls_v2" in features

    /** Reads a bounded directory listing through the sync service. */
    fun list(path: String): ArrayList<RemoteDent> {
        val modern = hasListV2
        sendRequest(path.toByteArray(Charsets.UTF_8), if (modern) "LIS2" else "LIST")
        val entries = ArrayList<RemoteDent>()
        while (true) {
            when (readCode()) {
                "DONE" -> {
                    // The DONE trailer is a zeroed entry record: 72 bytes for LIS2 (68 of metadata
                    // plus the 4-byte name length) and 16 for LIST. Any nonzero byte is a protocol
                    // error.
                    val ending = readBytes(if (modern) 72 else 16)
                    if (ending.any { it.toInt() != 0 }) invalid()
                    break
                }

                "FAIL" -> throw readError(null)
                "DNT2" -> {
                    if (!modern) invalid()
                    // The 68-byte DNT2 record is: error 4, two skipped longs 16, mode 4, three
                    // skipped ints 12, size 8, a skipped long 8, mtime 8, a skipped long 8.
                    val metadata = ByteBuffer.wrap(readBytes(68)).order(ByteOrder.LITTLE_ENDIAN)
                    // Masking reads the field as unsigned, so for example -1 becomes 4294967295.
                    val error = metadata.int.toLong() and 0xffff_ffffL
                    metadata.long; metadata.long
                    val mode = metadata.int.toLong() and 0xffff_ffffL
                    metadata.int; metadata.int; metadata.int
                    val size = metadata.long; metadata.long
                    val modifiedSeconds = metadata.long; metadata.long
                    val nameLength = readLength()
                    val rawName = if (error == 0L) {
                        validLength(nameLength)
                        readBytes(nameLength)
                    } else {
                        // The name is consumed even for a failed entry so the next frame starts in
                        // the right place.
                        if (nameLength > 0) {
                            validLength(nameLength)
                            readBytes(nameLength)
                        }
                        // Error 2 entries are dropped quietly, matching stat's null for that code;
                        // any other error fails the whole listing.
                        if (error == 2L) continue
                        throw PhoneShellException(
                            HttpStatus.DEVICE_FILES_FAILED,
                            "phone directory entry failed (errno $error)",
                            null,
                        )
                    }
                    entries += RemoteDent(
                        String(rawName, Charsets.UTF_8), FileStat(mode, size, modifiedSeconds),
                    )
                }

                "DENT" -> {
                    // A legacy DENT is valid only when LIST was sent.
                    if (modern) invalid()
                    val metadata = ByteBuffer.wrap(readBytes(16)).order(ByteOrder.LITTLE_ENDIAN)
                    val mode = metadata.int.toLong() and 0xffff_ffffL
                    // The legacy size field is 32 bits, read as unsigned.
                    val size = metadata.int.toLong() and 0xffff_ffffL
                    val modifiedSeconds = metadata.int.toLong() and 0xffff_ffffL
                    // nameLength is signed; validLength rejects negative values and anything over
                    // 4096.
                    val nameLength = metadata.int
                    validLength(nameLength)
                    val name = String(readBytes(nameLength), Charsets.UTF_8)
                    entries += RemoteDent(
                        name,
                        FileStat(mode, size, modifiedSeconds),
                    )
                }

                else -> invalid()
            }
            // Checked after each pass, so the listing fails as soon as it holds 20,001 entries.
            // Skipped error entries are not counted.
            if (entries.size > 20_000) PhoneFileTransfer.fail("phone directory has too many entries")
        }
        return entries
    }

    /** Reads exactly [length] bytes from the phone; out-of-range lengths are refused. */
    fun readBytes(length: Int): ByteArray {
        // No single read may exceed 65,536 bytes. readFully throws if the stream ends before the
        // array is full.
        if (length < 0 || length > 65_536) invalid()
        return ByteArray(length).also { input.readFully(it) }
    }

    /** Returns the stat of [path], or null when it does not exist. */
    fun stat(path: String): FileStat? {
        // Uses LST2 when the peer has stat_v2 and legacy STAT otherwise, and the reply is parsed
        // to match.
        sendRequest(path.toByteArray(Charsets.UTF_8), if (hasStatV2) "LST2" else "STAT")
        if (!hasStatV2) {
            when (readCode()) {
                "FAIL" -> throw readError(null)
                "STAT" -> {
                    val response = ByteBuffer.wrap(readBytes(12)).order(ByteOrder.LITTLE_ENDIAN)
                    val mode = response.int.toLong() and 0xffff_ffffL
                    val size = response.int.toLong() and 0xffff_ffffL
                    val modifiedSeconds = response.int.toLong() and 0xffff_ffffL
                    // In the legacy reply a mode of zero is taken to mean the path does not exist.
                    return if (mode == 0L) null else FileStat(mode, size, modifiedSeconds)
                }

                else -> invalid()
            }
        }

        when (readCode()) {
            "FAIL" -> throw readError(null)
            "LST2" -> {
                // Same 68-byte layout as a DNT2 record.
                val response = ByteBuffer.wrap(readBytes(68)).order(ByteOrder.LITTLE_ENDIAN)
                val error = response.int.toLong() and 0xffff_ffffL
                response.long; response.long
                val mode = response.int.toLong() and 0xffff_ffffL
                response.int; response.int; response.int
                val size = response.long
                response.long
                val modifiedSeconds = response.long
                response.long
                if (error == 0L) return FileStat(mode, size, modifiedSeconds)
                if (error == 2L) return null
                throw PhoneShellException(
                    HttpStatus.DEVICE_FILES_FAILED,
                    "phone stat failed (errno $error)",
                    null,
                )
            }

            else -> invalid()
        }
    }

    /** Reads a four-byte response id. */
    fun readCode(): String = String(readBytes(4), Charsets.US_ASCII)

    /** Reads a four-byte little-endian length. */
    fun readLength(): Int =
        ByteBuffer.wrap(readBytes(4)).order(ByteOrder.LITTLE_ENDIAN).int

    /** Reads a FAIL message; missing files throw [NotFoundException], other failures are returned. */
    fun readError(length: Int?): PhoneShellException {
        // When length is null it is read from the stream. Callers that already read it, such as
        // PushTransfer after DONE, pass it in.
        val bytes = length ?: readLength()
        // A bad length or a short read falls back to a fixed message instead of propagating that
        // error.
        val message = runCatching {
            validLength(bytes)
            String(readBytes(bytes), Charsets.UTF_8)
        }.getOrDefault("sync service refused the request")
        // Missing-file detection relies only on the message text, compared without regard to case.
        if (message.contains("No such file", ignoreCase = true) ||
            message.contains("not found", ignoreCase = true)
        ) throw NotFoundException()
        return PhoneShellException(
            HttpStatus.DEVICE_FILES_FAILED,
            "phone sync failed: ${message.take(180)}",
            null,
        )
    }

    /** Sends a request id followed by the length-prefixed phone path. */
    fun sendRequest(path: ByteArray, code: String) {
        // Empty paths and paths over 1024 UTF-8 bytes are refused before anything is written.
        if (path.size !in 1..1024) PhoneFileTransfer.fail("phone path is too long")
        output.write(code.toByteArray(Charsets.US_ASCII))
        output.write(
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(path.size).array(),
        )
        output.write(path)
        output.flush()
    }

    companion object {
        /**
         * Bounds names and FAIL messages to 0..4096 bytes, tighter than the 65,536 limit in
         * readBytes.
         */
        fun validLength(length: Int) {
            if (length !in 0..4096) invalid()
        }

        /**
         * Returns Nothing, so callers can use it as an expression or in a when branch.
         */
        fun invalid(): Nothing = throw PhoneShellException(
            HttpStatus.DEVICE_FILES_FAILED,
            "phone sync protocol response was invalid",
            null,
        )
    }
}

/*
 * Streams an InputStream to the phone over a sync session as a SEND request, then DATA frames,
 * then DONE. Each chunk is hashed into the shared digest and its size is reported to the
 * ByteCounter. The number of bytes sent must equal expectedSize exactly. On success that count is
 * stored in the progress reference.
 */
package adb.filesync

import app.phoneuse2.HttpStatus
import app.runtime.PackTask
import app.runtime.SwitchCallback
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

internal class PushTransfer(
    val beforeWrite: SwitchCallback,
    val progress: Ref.LongRef,
    val remotePath: String,
    val source: InputStream,
    val expectedSize: Long,
    val owner: PhoneFileTransfer,
    val token: PackTask,
    val digest: MessageDigest,
    val onChunk: ByteCounter,
) : (Any?) -> Any? {
    override fun invoke(receiver: Any?): Any? {
        val sync = receiver as SyncSession
        val output = sync.output
        beforeWrite.invoke()
        // The SEND payload is the remote path, a comma, and a decimal file mode.
        sync.sendRequest("$remotePath,33188".toByteArray(Charsets.UTF_8), "SEND")
        // Each DATA frame carries at most 65,536 bytes, one read's worth.
        val chunk = ByteArray(64 * 1024)
        var written = 0L
        while (true) {
            val read = source.read(chunk)
            if (read < 0) break
            // Zero-byte reads are skipped, so no empty DATA frame is ever sent.
            if (read == 0) continue
            // The buffer is reused on the next read, so the bytes actually read are copied before
            // they are written and hashed.
            val data = chunk.copyOf(read)
            output.write("DATA".toByteArray(Charsets.US_ASCII))
            output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(read).array())
            output.flush()
            output.write(data)
            owner.checkAccess(token, true)
            digest.update(data)
            onChunk(data.size.toLong())
            written += read
            // The check runs after the chunk has already gone out. A source longer than
            // expectedSize, or over 4 GiB, ends with a protocol error.
            if (written > expectedSize || written > (4L * 1024 * 1024 * 1024)) SyncSession.invalid()
        }
        // A source that ends early, for example 900 bytes against an expected 1000, fails
        // verification here.
        if (written != expectedSize) {
            throw PhoneShellException(
                HttpStatus.TRANSFER_VERIFY,
                "push source changed while it was being read",
                null,
            )
        }
        // DONE carries the modification time as whole seconds since the epoch.
        val modified = (System.currentTimeMillis() / 1000).toInt()
        output.write("DONE".toByteArray(Charsets.US_ASCII))
        output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(modified).array())
        output.flush()
        val code = sync.readCode()
        val length = sync.readLength()
        if (code == "FAIL") throw sync.readError(length)
        if (code != "OKAY") SyncSession.invalid()
        // Any payload after OKAY is read and dropped so the stream stays aligned for the next
        // request.
        if (length != 0) {
            SyncSession.validLength(length)
            sync.readBytes(length)
        }
        progress.element = written
        return Unit
    }
}

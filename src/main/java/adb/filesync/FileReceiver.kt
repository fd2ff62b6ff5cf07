/*
 * Pulls one phone file over a sync session with a RECV request. Each DATA chunk is streamed into a
 * writable handle while it is hashed and reported as progress.
 */
package adb.filesync

import app.runtime.PackTask
import app.transcode.FileHandle
import java.security.MessageDigest

internal class FileReceiver(
    val param: String,
    val handle: PhoneFileTransfer,
    val requestTag: PackTask,
    val traceLogger: MessageDigest,
    val status: FileHandle,
    val consumer: (Long) -> Unit,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        p1 as SyncSession
        val path = param.toByteArray(Charsets.UTF_8)

        p1.sendRequest(path, "RECV")
        var size = 0L
        while (true) {
            val code = p1.readCode()
            val length = p1.readLength()
            when (code) {
                "DONE" -> return size
                "FAIL" -> throw p1.readError(length)
            }
            // Any other code, or a DATA length outside 0..65536, ends the loop and hands over to
            // SyncSession.invalid().
            if (code != "DATA" || length !in 0..65536) break
            val bytes = p1.readBytes(length)
            size += length
            // 4L keeps the product in Long. With 65536-byte chunks, the limit admits 65536 full
            // chunks and trips on the next.
            if (size > 4L * 1024 * 1024 * 1024) {
                PhoneFileTransfer.fail("phone file exceeds the 4 GiB limit")
            }
            // The size limit and access checks run before the chunk is hashed or written, and the
            // digest is updated before the write.
            handle.checkAccess(requestTag, true)
            traceLogger.update(bytes)
            val writer = status.predicate
                ?: throw UnsupportedOperationException("this handle is not writable")
            writer(bytes)
            val written = bytes.size.toLong()
            // Progress is reported per chunk, after the writer returns.
            consumer(written)
        }
        SyncSession.invalid()
    }
}

package app.transcode

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pulls raw frames one at a time from a client stream.
 *
 * Each record starts with a tag byte. Tag `1` is followed by exactly one frame of
 * [MediaInputFormat.frameSize] bytes. Tag `2` ends the input and carries the number of frames sent
 * as a big-endian long, which must match the frames received (and [expectFrames], when given).
 * Nothing may follow the end-of-input record.
 */
internal class RawFrameReader(
    private val stream: InputStream,
    header: MediaInputFormat,
    private val expectFrames: Long?,
) : BufferFactory {
    /** Frames returned so far (also the relative index of the next frame). */
    var frameCount: Long = 0
        /**
         * Changes only after a complete frame, so messages use frameCount + 1 as the 1-based
         * number of the frame being read.
         */
        private set

    /** Scratch the payload of one frame lives in; reused, never resized. */
    private val frameBuffer = ByteArray(header.frameSize())

    /** Holds the frame count of the end-of-input record. */
    private val countBuffer = ByteArray(8)

    /**
     * Returns null only after a well-formed end-of-input record. Every other way the stream can
     * end throws.
     */
    override fun getBuffer(): TimedPacket? {
        val dst = frameBuffer
        val tag = readByte()
        // End of stream at a record boundary means the client closed without sending the
        // end-of-input record.
        if (tag == -1) {
            throw FramesError(ErrorCode.DISCONNECTED, "client disconnected before end of input")
        }
        if (tag != 1) {
            if (tag != 2) {
                throw FramesError(ErrorCode.INPUT_FORMAT,
                    "unknown raw record tag 0x%02x at frame ${frameCount + 1}".format(tag))
            }
            val countBytes = countBuffer
            val countRead = readFully(countBytes.size, countBytes)
            if (countRead < countBytes.size) {
                throw FramesError(ErrorCode.DISCONNECTED,
                    "client disconnected during the end-of-input record (expected ${countBytes.size} count bytes, got $countRead)")
            }
            // Example: bytes 00 00 00 00 00 00 00 05 decode to 5.
            val declared = ByteBuffer.wrap(countBytes).order(ByteOrder.BIG_ENDIAN).getLong()
            // This is checked before expectFrames, so a mismatch with the client's own count is
            // the error reported.
            if (declared != frameCount) {
                throw FramesError(ErrorCode.INPUT_FORMAT,
                    "end-of-input record declares $declared frames but $frameCount were received")
            }
            if (expectFrames != null && declared != expectFrames) {
                throw FramesError(ErrorCode.INPUT_FORMAT,
                    "input ended after $declared frames but --expect-frames requires $expectFrames")
            }
            // The stream must close right after the count. A single extra byte fails the input.
            val trailing = readByte()
            if (trailing != -1) {
                throw FramesError(ErrorCode.INPUT_FORMAT,
                    "trailing byte 0x%02x after the end-of-input record".format(trailing))
            }
            return null
        }
        // Tag 1: a short read here means the stream ended inside a frame.
        val got = readFully(dst.size, dst)
        if (got < dst.size) {
            throw FramesError(ErrorCode.DISCONNECTED,
                "client disconnected inside raw frame ${frameCount + 1}: expected ${dst.size} bytes, got $got")
        }
        val frame = RawPacket(frameCount, dst)
        // Counted only once the whole payload has arrived.
        frameCount++
        return frame
    }

    /** Reads up to [length] bytes into [buffer]; returns fewer only when the stream ends. */
    fun readFully(length: Int, buffer: ByteArray): Int {
        // Loops because InputStream.read may return fewer bytes than asked for before the stream
        // ends.
        var total = 0
        while (total < length) {
            val n = try {
                stream.read(buffer, total, length - total)
            } catch (e: IOException) {
                throw FramesError(ErrorCode.IO, "reading raw frames: ${e.message}")
            }
            if (n == -1) break
            total += n
        }
        return total
    }

    /** Reads one byte from the underlying stream, mapping a transport failure to a typed error. */
    fun readByte(): Int = try {
        stream.read()
    } catch (e: IOException) {
        throw FramesError(ErrorCode.IO, "reading raw frames: ${e.message}")
    }
}

package app.transcode

import java.io.IOException
import java.io.InputStream

/**
 * Pulls raw `.y4m` frames one at a time from a stream positioned at the first `FRAME`.
 *
 * Each frame is a `FRAME` marker, an optional inline parameter block, a newline, and exactly the
 * frame pixels. [getBuffer] reads the header line byte-by-byte (bounded by [MAX_FRAME_HEADER_BYTES]),
 * then pulls exactly [header].frameSize() payload bytes and returns the whole frame buffer. The
 * per-frame header is skipped.
 */
internal class Y4mFrameReader(
    private val stream: InputStream,
    private val header: MediaInputFormat,
) : BufferFactory {
    /** Frames returned so far (also the relative index of the next frame). */
    var frameCount: Long = 0
        /**
         * Changes only after a complete frame, so messages use frameCount + 1.
         */
        private set

    /** Scratch the payload of one frame lives in; reused, never resized. */
    private val frameBuffer = ByteArray(header.frameSize())
    /**
     * Rounded up so odd sizes keep chroma for the last column and row. For example, 5×3 gives 3×2.
     */
    private val chromaWidth = (header.width + 1) / 2
    private val chromaHeight = (header.height + 1) / 2

    override fun getBuffer(): TimedPacket? {
        val b0 = readByte()
        // End of stream exactly where a frame would start is the only clean end.
        if (b0 == -1) return null
        if (b0 != 'F'.code) {
            throw FramesError(ErrorCode.INPUT_FORMAT,
                "expected FRAME marker before frame ${frameCount + 1}, got byte $b0")
        }
        expectMarker('R'); expectMarker('A'); expectMarker('M'); expectMarker('E')
        // Counts every byte after FRAME, including the newline.
        var read = 0
        while (true) {
            val b = readByte()
            if (b == -1) throw FramesError(ErrorCode.INPUT_FORMAT, "truncated FRAME header for frame ${frameCount + 1}")
            // The counter rises before the newline test, so the newline itself counts toward the
            // cap.
            if (++read > MAX_FRAME_HEADER_BYTES) {
                throw FramesError(ErrorCode.INPUT_FORMAT, "FRAME header for frame ${frameCount + 1} is too long")
            }
            if (b == '\n'.code) break // the rest of the line is the inline parameter block — discarded.
        }

        val dst = frameBuffer
        var got = 0
        // Loops because read may deliver less than requested.
        while (got < dst.size) {
            val n = try {
                stream.read(dst, got, dst.size - got)
            } catch (e: IOException) {
                throw FramesError(ErrorCode.IO, "reading y4m frame: ${e.message}")
            }
            // Here end of stream inside a payload is reported as INPUT_FORMAT.
            if (n == -1) {
                throw FramesError(ErrorCode.INPUT_FORMAT, "truncated frame ${frameCount + 1}: expected ${dst.size} bytes, got $got")
            }
            got += n
        }
        // The first width*height bytes are Y, followed by two chroma planes of chromaWidth*chromaHeight
        // bytes each; the packet records where those two planes start.
        val ySize = header.width * header.height
        // Example: 4×2 frame gives Y = 8 bytes and chroma planes of 2 bytes, so the offsets are 8
        // and 10.
        val frame = EncodedPacket(frameCount, dst, ySize, ySize + chromaWidth * chromaHeight)
        frameCount++
        return frame
    }

    /** Reads one byte from the underlying stream, mapping a transport failure to a typed error. */
    private fun readByte(): Int = try {
        stream.read()
    } catch (e: IOException) {
        throw FramesError(ErrorCode.IO, "reading y4m stream: ${e.message}")
    }

    private fun expectMarker(expected: Char) {
        val b = readByte()
        if (b == -1) throw FramesError(ErrorCode.INPUT_FORMAT, "truncated FRAME marker")
        if (b != expected.code) throw FramesError(ErrorCode.INPUT_FORMAT, "malformed FRAME marker")
    }

    private companion object {
        // A FRAME header is `FRAME` plus optional params, ended by a newline. This cap only stops a
        // malformed stream from scanning forever for a newline that never comes.
        const val MAX_FRAME_HEADER_BYTES = 4096
    }
}

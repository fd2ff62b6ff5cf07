package keva.protocol

import app.adb.transport.ErrorCode
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * The frame wire format, big-endian: version byte 1, type ordinal byte, generation (8 bytes),
 * request id (8 bytes), payload length (4 bytes), then the payload.
 */
object FrameCodec {
    private const val VERSION = 1

    /** Reads one whole frame; the end of the stream before a frame fails with EOFException. */
    @JvmStatic
    fun readFrame(input: InputStream): Frame {
        val data = DataInputStream(input)
        if (data.readUnsignedByte() != VERSION) throw ProtocolException(ErrorCode.PROTOCOL_ERROR)
        val type = FrameType.entries.getOrNull(data.readUnsignedByte())
            ?: throw ProtocolException(ErrorCode.PROTOCOL_ERROR)
        val generation = data.readLong()
        val requestId = data.readLong()
        val length = data.readInt()
        if (length <= 0 || length > type.maxPayloadSize) throw ProtocolException(ErrorCode.REQUEST_LIMIT_EXCEEDED)
        val payload = ByteArray(length)
        data.readFully(payload)
        return Frame(type, generation, requestId, payload)
    }

    /** Writes [frame] whole and flushes it. */
    @JvmStatic
    fun writeFrame(output: OutputStream, frame: Frame) {
        val size = frame.payload.size
        if (size == 0 || size > frame.type.maxPayloadSize) throw ProtocolException(ErrorCode.REQUEST_LIMIT_EXCEEDED)
        val data = DataOutputStream(output)
        data.writeByte(VERSION)
        data.writeByte(frame.type.ordinal)
        data.writeLong(frame.generation)
        data.writeLong(frame.requestId)
        data.writeInt(size)
        data.write(frame.payload)
        data.flush()
    }
}

/*
 * Encodes and decodes packets as a 24-byte little-endian header of command, arg0, arg1, payload
 * length, checksum and the command's bitwise inverse, followed by the payload. read validates the
 * header before reading the payload.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object AdbWire {
    const val CNXN = 0x4e584e43
    const val STLS = 0x534c5453
    const val OPEN = 0x4e45504f
    const val OKAY = 0x59414b4f
    const val CLSE = 0x45534c43
    const val WRTE = 0x45545257
    const val VERSION = 0x01000001
    const val TLS_VERSION = 0x01000000
    const val MIN_VERSION = 0x01000000
    const val MAX_PAYLOAD = 256 * 1024
    val STREAM_COMMANDS = setOf(OKAY, WRTE, CLSE)
    private val commands = setOf(CNXN, STLS, OPEN, OKAY, WRTE, CLSE)
    /**
     * Sums payload bytes as unsigned values: bytes 0xFF and 0x01 give 256.
     */
    fun checksum(data: ByteArray): Int = data.sumOf { it.toInt() and 0xff }

    @Throws(AdbException::class, IOException::class)
    fun read(channel: AdbChannel, skipChecksum: Boolean): AdbPacket {
        val input = DataInputStream(channel.input)
        val header = ByteArray(24)
        input.readFully(header)
        val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = fields.int
        val arg0 = fields.int
        val arg1 = fields.int
        val length = fields.int
        val expectedChecksum = fields.int
        val magic = fields.int
        // Unknown commands, a mismatched inverse or a length outside 0..MAX_PAYLOAD are rejected
        // before any payload is allocated.
        if (command !in commands || magic != command.inv() || length !in 0..MAX_PAYLOAD) {
            throw AdbException(AdbError.PROTOCOL)
        }
        val payload = ByteArray(length)
        input.readFully(payload)
        // The received checksum is kept in the packet even when not verified.
        if (!skipChecksum && expectedChecksum != checksum(payload)) throw AdbException(AdbError.PROTOCOL)
        return AdbPacket(command, arg0, arg1, payload, expectedChecksum)
    }

    @Throws(AdbException::class, IOException::class)
    fun write(channel: AdbChannel, packet: AdbPacket, skipChecksum: Boolean) {
        if (packet.payload.size > MAX_PAYLOAD) throw AdbException(AdbError.LIMIT)
        // With skipChecksum the header carries 0 instead of the byte sum.
        val checksum = if (skipChecksum) 0 else checksum(packet.payload)
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(packet.command).putInt(packet.arg0).putInt(packet.arg1)
            .putInt(packet.payload.size).putInt(checksum).putInt(packet.command.inv())
            .array()
        channel.output.write(header)
        channel.output.write(packet.payload)
        // Flushing per packet sends it without waiting for more output.
        channel.output.flush()
    }
}

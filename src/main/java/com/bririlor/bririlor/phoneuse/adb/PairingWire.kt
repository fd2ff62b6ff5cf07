/*
 * Reads and writes length-prefixed pairing frames over an AdbChannel and checks the server-info
 * payload. A frame is read only when its header exactly matches the expected type and length, so
 * callers must know each frame's size in advance; write emits the same header and flushes.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.io.DataInputStream
import java.io.DataOutputStream

/** Binary pairing frames: version byte 1, type byte, 4-byte length, then the payload. */
internal object PairingWire {
    fun read(channel: AdbChannel, type: Int, length: Int): ByteArray {
        val input = DataInputStream(channel.input)
        // The checks short-circuit, so a wrong version byte throws before the type or length is
        // read; any mismatch is a PROTOCOL error.
        if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != type || input.readInt() != length) {
            throw AdbException(AdbError.PROTOCOL)
        }
        return ByteArray(length).also { input.readFully(it) }
    }

    /** Server info: version byte 1, then a non-empty printable-ASCII string terminated by NUL. */
    fun requireServerInfo(info: ByteArray) {
        if (info.size != 8192 || info[0] != 1.toByte()) {
            throw AdbException(AdbError.PROTOCOL)
        }
        val textEnd = (1 until info.size).firstOrNull { info[it] == 0.toByte() } ?: throw AdbException(AdbError.PROTOCOL)
        // textEnd == 1 means the NUL directly follows the version byte, so the string is empty;
        // bytes after the first NUL are not checked.
        if (textEnd == 1 || info.slice(1 until textEnd).any { it !in 33..126 }) {
            throw AdbException(AdbError.PROTOCOL)
        }
    }

    fun write(channel: AdbChannel, type: Int, payload: ByteArray) {
        DataOutputStream(channel.output).apply {
            writeByte(1)
            writeByte(type)
            writeInt(payload.size)
            write(payload)
            flush()
        }
    }
}

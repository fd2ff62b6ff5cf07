/*
 * Holds one ADB message: command, two arguments, payload and checksum.
 */
package com.bririlor.bririlor.phoneuse.adb

internal class AdbPacket(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val payload: ByteArray = byteArrayOf(),
    val checksum: Int = 0
)

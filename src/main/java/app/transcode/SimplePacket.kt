/*
 * Wraps a whole byte array with a timestamp, which durationMicros returns unchanged.
 */
package app.transcode

internal class SimplePacket(
    val timestamp: Long,
    val buffer: ByteArray,
) : TimedPacket() {
    override fun durationMicros(): Long = timestamp
}

internal typealias RawPacket = SimplePacket
internal typealias RgbFrame = SimplePacket

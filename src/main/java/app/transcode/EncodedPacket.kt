package app.transcode

/**
 * Timestamped packet backed by a slice of a byte array.
 */
internal class EncodedPacket(
    val timestamp: Long,
    val buffer: ByteArray,
    val offset: Int,
    val length: Int,
) : TimedPacket() {
    /**
     * The timestamp is returned as the duration; no separate duration is stored.
     */
    override fun durationMicros(): Long = timestamp
}

internal typealias EncodedYuvFrame = EncodedPacket

package app.transcode

/**
 * One input frame as a frame reader returns it: [SimplePacket] holds packed RGB or RGBA pixels,
 * [EncodedPacket] the three planes of a 4:2:0 frame.
 */
abstract class TimedPacket {
    /** The frame's position in the input: its 0-based index. */
    abstract fun durationMicros(): Long
}

typealias VideoFrame = TimedPacket

/*
 * Holds the settings for an AVC encoder and turns them into a MediaFormat that takes its input
 * from a Surface, with fixed color range, standard and transfer values. The hash and the string
 * form include those fixed values beside the constructor fields.
 */
package app.transcode

import android.media.MediaCodecInfo
import android.media.MediaFormat

/** Codec configuration for the AVC video encoder. */
data class EncoderConfig(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val bitrateBps: Int,
    val bitrateMode: Int,
    val gopSeconds: Int,
    val profile: Int,
    val level: Int,
    val maxBFrames: Int?,
    val rgb24Input: Boolean,
    val inputFullRange: Boolean
) {
    /**
     * Always sets size, bitrate, frame rate, I-frame interval in seconds and bitrate mode; the
     * optional keys follow.
     */
    fun toMediaFormat(): MediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps)
        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gopSeconds)
        setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode)
        // A profile or level of 0 leaves that key unset, as a null maxBFrames does below.
        if (profile != 0) setInteger(MediaFormat.KEY_PROFILE, profile)
        if (level != 0) setInteger(MediaFormat.KEY_LEVEL, level)
        maxBFrames?.let { bFrames ->
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, bFrames)
        }
        // These three color keys are set unconditionally; neither input flag is consulted.
        setInteger(MediaFormat.KEY_COLOR_RANGE, 2)
        setInteger(MediaFormat.KEY_COLOR_STANDARD, 1)
        setInteger(MediaFormat.KEY_COLOR_TRANSFER, 3)
    }

    // The fixed color format, range, standard and transfer values take part in the hash.
    override fun hashCode(): Int {
        // Folds each field in with the usual multiply-by-31 step. The constants add the same
        // amount to every config, so they shift all hashes equally and never tell two configs
        // apart.
        var result = width
        result = 31 * result + height
        result = 31 * result + frameRate
        result = 31 * result + bitrateBps
        result = 31 * result + bitrateMode
        result = 31 * result + gopSeconds
        result = 31 * result + profile
        result = 31 * result + level
        result = 31 * result + MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        result = 31 * result + 2
        result = 31 * result + 1
        result = 31 * result + 3
        result = 31 * result + (maxBFrames?.hashCode() ?: 0)
        result = 31 * result + rgb24Input.hashCode()
        result = 31 * result + inputFullRange.hashCode()
        return result
    }

    /**
     * Prints the fixed color values alongside the fields, matching what toMediaFormat sets.
     */
    override fun toString(): String =
        "EncoderConfig(width=$width, height=$height, frameRate=$frameRate, bitrateBps=$bitrateBps, " +
            "bitrateMode=$bitrateMode, gopSeconds=$gopSeconds, profile=$profile, level=$level, " +
            "colorFormat=${MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}, colorRange=2, " +
            "colorStandard=1, colorTransfer=3, maxBFrames=$maxBFrames, rgb24Input=$rgb24Input, " +
            "inputFullRange=$inputFullRange)"
}

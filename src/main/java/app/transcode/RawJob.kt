/*
 * Holds the settings of a MediaRequest job that has an output path but no input path: pixel
 * format, frame size, frame rate as a numerator and denominator, bitrate, GOP length, profile,
 * level, an overwrite flag and an optional expected frame count. The constructor stores each value
 * as given, with no range checks here. Equality and hashing cover all thirteen stored fields.
 */
package app.transcode

class RawJob : MediaRequest {
    override val jobId: String
    override val outputPath: String
    val pixelFormat: PixelFormat
    val width: Int
    val height: Int
    /**
     * The rate is the fraction fpsNumerator/fpsDenominator; for example, 30000 and 1001 give about
     * 29.97 frames per second.
     */
    val fpsNumerator: Int
    val fpsDenominator: Int
    override val bitrateBps: Long
    override val gopSeconds: Int
    override val profile: Int
    override val level: Int
    override val overwrite: Boolean
    /**
     * Null means no expected count was given; equals matches it only with null, and the hash
     * counts it as 0.
     */
    val expectFrames: Long?
    override val codecName: String
        get() = jobId
    constructor(jobId: String, outputPath: String, pixelFormat: PixelFormat, width: Int, height: Int, fpsNumerator: Int, fpsDenominator: Int, bitrateBps: Long, gopSeconds: Int, profile: Int, level: Int, overwrite: Boolean, expectFrames: Long?) {
        this.jobId = jobId
        this.outputPath = outputPath
        this.pixelFormat = pixelFormat
        this.width = width
        this.height = height
        this.fpsNumerator = fpsNumerator
        this.fpsDenominator = fpsDenominator
        this.bitrateBps = bitrateBps
        this.gopSeconds = gopSeconds
        this.profile = profile
        this.level = level
        this.overwrite = overwrite
        this.expectFrames = expectFrames
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RawJob) return false
        if (jobId != other.jobId) return false
        if (outputPath != other.outputPath) return false
        if (pixelFormat != other.pixelFormat) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (fpsNumerator != other.fpsNumerator) return false
        if (fpsDenominator != other.fpsDenominator) return false
        if (bitrateBps != other.bitrateBps) return false
        if (gopSeconds != other.gopSeconds) return false
        if (profile != other.profile) return false
        if (level != other.level) return false
        if (overwrite != other.overwrite) return false
        if (expectFrames != other.expectFrames) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = (result * 31) + jobId.hashCode()
        result = (result * 31) + outputPath.hashCode()
        result = (result * 31) + pixelFormat.hashCode()
        result = (result * 31) + width
        result = (result * 31) + height
        result = (result * 31) + fpsNumerator
        result = (result * 31) + fpsDenominator
        // Long.hashCode folds the high and low 32 bits together, so a bitrate of 8000000, which
        // fits in 32 bits, adds exactly 8000000.
        result = (result * 31) + bitrateBps.hashCode()
        result = (result * 31) + gopSeconds
        result = (result * 31) + profile
        result = (result * 31) + level
        result = (result * 31) + overwrite.hashCode()
        result = (result * 31) + (expectFrames?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Raw(jobId=$jobId, outputPath=$outputPath, pixelFormat=$pixelFormat, width=$width, height=$height, fpsNumerator=$fpsNumerator, fpsDenominator=$fpsDenominator, bitrateBps=$bitrateBps, gopSeconds=$gopSeconds, profile=$profile, level=$level, overwrite=$overwrite, expectFrames=$expectFrames)"
    }
}

typealias RawEncodeRequest = RawJob

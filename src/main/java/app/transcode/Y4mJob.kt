/*
 * Holds the settings of a MediaRequest job that reads inputPath and writes outputPath, with
 * bitrate, GOP length, profile, level and an overwrite flag. Unlike RawJob, it carries no frame
 * size, pixel format or rate. Values are stored as given, with no checks, and equality and hashing
 * cover all eight stored fields.
 */
package app.transcode

class Y4mJob : MediaRequest {
    override val jobId: String
    val inputPath: String
    override val outputPath: String
    /**
     * Held as a Long, so its hash folds the high and low 32 bits; for example, 5000000 fits in the
     * low bits and adds exactly 5000000.
     */
    override val bitrateBps: Long
    override val gopSeconds: Int
    override val profile: Int
    override val level: Int
    override val overwrite: Boolean
    override val codecName: String
        get() = jobId
    constructor(jobId: String, inputPath: String, outputPath: String, bitrateBps: Long, gopSeconds: Int, profile: Int, level: Int, overwrite: Boolean) {
        this.jobId = jobId
        this.inputPath = inputPath
        this.outputPath = outputPath
        this.bitrateBps = bitrateBps
        this.gopSeconds = gopSeconds
        this.profile = profile
        this.level = level
        this.overwrite = overwrite
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Y4mJob) return false
        if (jobId != other.jobId) return false
        if (inputPath != other.inputPath) return false
        if (outputPath != other.outputPath) return false
        if (bitrateBps != other.bitrateBps) return false
        if (gopSeconds != other.gopSeconds) return false
        if (profile != other.profile) return false
        if (level != other.level) return false
        if (overwrite != other.overwrite) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = (result * 31) + jobId.hashCode()
        result = (result * 31) + inputPath.hashCode()
        result = (result * 31) + outputPath.hashCode()
        result = (result * 31) + bitrateBps.hashCode()
        result = (result * 31) + gopSeconds
        result = (result * 31) + profile
        result = (result * 31) + level
        result = (result * 31) + overwrite.hashCode()
        return result
    }

    /**
     * The label reads Y4m rather than the class name.
     */
    override fun toString(): String {
        return "Y4m(jobId=$jobId, inputPath=$inputPath, outputPath=$outputPath, bitrateBps=$bitrateBps, gopSeconds=$gopSeconds, profile=$profile, level=$level, overwrite=$overwrite)"
    }
}

typealias Y4mEncodeRequest = Y4mJob

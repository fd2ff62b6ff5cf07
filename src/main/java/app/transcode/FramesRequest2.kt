/*
 * Carries the settings for picking frames from an input file into an output directory: how frames
 * are chosen, an optional time window, a frame cap, an optional output size, image format, quality
 * and an overwrite flag. The selection mode is not stored but derived on each read from keyframes
 * and everySeconds, so it stays in step with those fields. Equality and hashing cover all fourteen
 * stored fields, so two requests that differ in any one of them, the job id included, are treated
 * as different.
 */
package app.transcode

class FramesRequest2 {
    val jobId: String
    val inputPath: String
    val outDirPath: String
    val keyframes: Boolean
    val everySeconds: Double?
    val timestampsSeconds: List<Double>?
    val startSeconds: Double?
    val endSeconds: Double?
    val maxFrames: Int
    val width: Int?
    val height: Int?
    val format: ImageFormat
    val quality: Int
    val overwrite: Boolean
    /**
     * Precedence is keyframes, then everySeconds, then AT. For example, keyframes=true with
     * everySeconds=2.0 still gives KEYFRAMES, and AT is returned even when timestampsSeconds is
     * null.
     */
    val mode: SeekMode get() {
        return when {
            keyframes -> SeekMode.KEYFRAMES
            everySeconds != null -> SeekMode.EVERY
            else -> SeekMode.AT
        }
    }

    /** The request as JSON text: a second request for the same job joins it only when this matches. */
    fun toRequestJson(): String = FramesRequest(this).extractRequestToJson()

    constructor(jobId: String, inputPath: String, outDirPath: String, keyframes: Boolean, everySeconds: Double?, timestampsSeconds: List<Double>?, startSeconds: Double?, endSeconds: Double?, maxFrames: Int, width: Int?, height: Int?, format: ImageFormat, quality: Int, overwrite: Boolean) {
        this.jobId = jobId
        this.inputPath = inputPath
        this.outDirPath = outDirPath
        this.keyframes = keyframes
        this.everySeconds = everySeconds
        this.timestampsSeconds = timestampsSeconds
        this.startSeconds = startSeconds
        this.endSeconds = endSeconds
        this.maxFrames = maxFrames
        this.width = width
        this.height = height
        this.format = format
        this.quality = quality
        this.overwrite = overwrite
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FramesRequest2) return false
        if (jobId != other.jobId) return false
        if (inputPath != other.inputPath) return false
        if (outDirPath != other.outDirPath) return false
        if (keyframes != other.keyframes) return false
        if (everySeconds != other.everySeconds) return false
        // Lists compare element by element in order, so [1.0, 2.0] and [2.0, 1.0] make the
        // requests unequal.
        if (timestampsSeconds != other.timestampsSeconds) return false
        if (startSeconds != other.startSeconds) return false
        if (endSeconds != other.endSeconds) return false
        if (maxFrames != other.maxFrames) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (format != other.format) return false
        if (quality != other.quality) return false
        if (overwrite != other.overwrite) return false
        return true
    }

    /**
     * Each step multiplies by 31 and adds the next field in declaration order, and a null nullable
     * field adds 0, so a null everySeconds and a null width each add nothing.
     */
    override fun hashCode(): Int {
        var result = 0
        result = (result * 31) + jobId.hashCode()
        result = (result * 31) + inputPath.hashCode()
        result = (result * 31) + outDirPath.hashCode()
        result = (result * 31) + keyframes.hashCode()
        result = (result * 31) + (everySeconds?.hashCode() ?: 0)
        result = (result * 31) + (timestampsSeconds?.hashCode() ?: 0)
        result = (result * 31) + (startSeconds?.hashCode() ?: 0)
        result = (result * 31) + (endSeconds?.hashCode() ?: 0)
        result = (result * 31) + maxFrames
        result = (result * 31) + (width?.hashCode() ?: 0)
        result = (result * 31) + (height?.hashCode() ?: 0)
        result = (result * 31) + format.hashCode()
        result = (result * 31) + quality
        result = (result * 31) + overwrite.hashCode()
        return result
    }

    /**
     * The label reads FramesRequest rather than the class name, so log lines show that name.
     */
    override fun toString(): String {
        return "FramesRequest(jobId=$jobId, inputPath=$inputPath, outDirPath=$outDirPath, keyframes=$keyframes, everySeconds=$everySeconds, timestampsSeconds=$timestampsSeconds, startSeconds=$startSeconds, endSeconds=$endSeconds, maxFrames=$maxFrames, width=$width, height=$height, format=$format, quality=$quality, overwrite=$overwrite)"
    }
}

typealias FrameRequest = FramesRequest2

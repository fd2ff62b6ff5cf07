package app.transcode

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A parsed media request. The top-level kinds are [EncodeRequest], [FramesRequest] and
 * [ControlRequest]; an encode wraps a [RawJob] or [Y4mJob], a control wraps an [InfoJob],
 * [StatusJob] or [CancelJob].
 */
sealed class MediaRequest {
    /** The op the request names on the wire. */
    open val op: ContentType
        get() = when (this) {
            is EncodeRequest, is RawJob, is Y4mJob -> ContentType.ENCODE
            is FramesRequest -> ContentType.FRAMES
            is ControlRequest -> request.op
            is InfoJob -> ContentType.INFO
            is StatusJob -> ContentType.STATUS
            is CancelJob -> ContentType.CANCEL
        }

    /** The op that replies to this request report. */
    open val outputFormat: ContentType
        get() = op

    open val jobId: String
        get() = when (this) {
            is EncodeRequest -> request.jobId
            is FramesRequest -> request.jobId
            is ControlRequest -> request.jobId
            else -> codecName
        }

    /** The job id under which the job source names itself. */
    open val codecName: String
        get() = jobId

    open val outputPath: String
        get() = when (this) {
            is EncodeRequest -> request.outputPath
            is FramesRequest -> request.outDirPath
            else -> throw IllegalStateException("$op request has no output")
        }

    open val overwrite: Boolean
        get() = when (this) {
            is EncodeRequest -> request.overwrite
            is FramesRequest -> request.overwrite
            else -> throw IllegalStateException("$op request has no output")
        }

    open val bitrateBps: Long
        get() = (this as? EncodeRequest)?.request?.bitrateBps
            ?: throw IllegalStateException("$op request has no encoder settings")

    open val gopSeconds: Int
        get() = (this as? EncodeRequest)?.request?.gopSeconds
            ?: throw IllegalStateException("$op request has no encoder settings")

    open val profile: Int
        get() = (this as? EncodeRequest)?.request?.profile
            ?: throw IllegalStateException("$op request has no encoder settings")

    open val level: Int
        get() = (this as? EncodeRequest)?.request?.level
            ?: throw IllegalStateException("$op request has no encoder settings")

    /**
     * The request as compact JSON text, field by field. Two requests for the same job compare by
     * this text: equal text means the same request.
     */
    fun extractRequestToJson(): String {
        val json = JsonObject()
        json.put("op", toJsonValue(op.wireName))
        json.put("jobId", toJsonValue(jobId))
        when (this) {
            is EncodeRequest -> return request.extractRequestToJson()
            is ControlRequest -> return request.extractRequestToJson()
            is FramesRequest -> json.put("request", toJsonValue(request.toString()))
            is RawJob -> {
                json.put("mode", toJsonValue("raw"))
                json.put("pixelFormat", toJsonValue(pixelFormat.wire))
                json.put("width", toJsonValue(width))
                json.put("height", toJsonValue(height))
                json.put("fpsNum", toJsonValue(fpsNumerator))
                json.put("fpsDen", toJsonValue(fpsDenominator))
                json.put("expectFrames", toJsonValue(expectFrames))
            }
            is Y4mJob -> {
                json.put("mode", toJsonValue("y4m"))
                json.put("inputPath", toJsonValue(inputPath))
            }
            is InfoJob, is StatusJob, is CancelJob -> return StringBuilder().also { writeJson(json, it) }.toString()
        }
        json.put("outputPath", toJsonValue(outputPath))
        if (this !is FramesRequest) {
            json.put("bitrateBps", toJsonValue(bitrateBps))
            json.put("gopSeconds", toJsonValue(gopSeconds))
            json.put("profile", toJsonValue(profile))
            json.put("level", toJsonValue(level))
        }
        json.put("overwrite", toJsonValue(overwrite))
        val builder = StringBuilder()
        writeJson(json, builder)
        return builder.toString()
    }

    companion object {
        /** A direct buffer of [size] bytes in the platform's byte order, as GL calls need. */
        @JvmStatic
        fun allocateNativeBuffer(size: Int): ByteBuffer =
            ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

        /** The profile folders under [root]: its subdirectories by name, none when it cannot be listed. */
        @JvmStatic
        fun listProfileDirs(root: File): List<File> =
            root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
    }
}

package app.transcode

/** A transcoding failure that surfaces to the caller as a structured error. */
class EncodeException @JvmOverloads constructor(
    val code: ErrorCode,
    override val message: String,
    val detail: Map<String, Any?> = emptyMap(),
) : Exception(message) {
    fun toJson(): JsonFields =
        JsonFields().apply {
            put("code", toJsonValue(code.value))
            put("message", toJsonValue(message))
            put("origin", toJsonValue("server"))
            if (detail.isNotEmpty()) put("detail", toJsonValue(detail))
        }
}

typealias FramesError = EncodeException

typealias EncodeError = EncodeException

package app.encoder

import app.transcode.EncodeException
import app.transcode.JsonObject

/**
 * What a media job's run ends with: whether it succeeded or was cancelled, the result object its
 * terminal event carries, and the error it failed with, if any.
 */
data class FrameResult(
    val success: Boolean,
    val cancelled: Boolean,
    val payload: JsonObject,
    val error: EncodeException?,
)

package keva.protocol

import org.json.JSONObject

/**
 * One frame: its [type], the helper [generation] it belongs to, the [requestId] it answers or
 * carries (0 for none) and its payload.
 */
class Frame(
    val type: FrameType,
    val generation: Long,
    val requestId: Long,
    val payload: ByteArray,
) {
    /** The payload of a JSON frame. */
    fun json(): JSONObject = JSONObject(String(payload, Charsets.UTF_8))

    override fun toString(): String = "Frame($type, generation=$generation, request=$requestId, ${payload.size} bytes)"
}

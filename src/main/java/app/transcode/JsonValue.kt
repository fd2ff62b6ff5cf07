package app.transcode

/**
 * A value of the JSON tree that the diagnostics parser reads and the media server writes:
 * [JsonObject], [JsonArray], [JsonString], [JsonNumber], [JsonBoolean] or [JsonNull].
 */
interface JsonValue

/**
 * Converts a plain value into the JSON tree. A [JsonValue] is kept as is, null becomes
 * [JsonNull], whole numbers are integral and other numbers decimal, maps and collections are
 * converted entry by entry, and any other value is written as its string form.
 */
fun toJsonValue(value: Any?): JsonValue = when (value) {
    null -> JsonNull
    is JsonValue -> value
    is String -> JsonString(value)
    is Boolean -> JsonBoolean(value)
    is Byte, is Short, is Int, is Long -> JsonNumber((value as Number).toLong(), null)
    is Number -> JsonNumber(null, value.toDouble())
    is Map<*, *> -> JsonObject().apply {
        for ((k, v) in value) put(k.toString(), toJsonValue(v))
    }
    is Iterable<*> -> JsonArray().apply { for (item in value) add(item) }
    is Array<*> -> JsonArray().apply { for (item in value) add(item) }
    else -> JsonString(value.toString())
}

/** The same as [toJsonValue]. */
fun jsonValueOf(value: Any?): JsonValue = toJsonValue(value)

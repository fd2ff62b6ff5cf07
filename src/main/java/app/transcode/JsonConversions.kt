package app.transcode

/** The receiver as a JSON tree value; see [toJsonValue]. */
fun Any?.toJsonValue(): JsonValue = toJsonValue(this)

/**
 * The object as plain values: strings, Longs for integral numbers and Doubles for the others,
 * Booleans, null, lists and maps, entry by entry in their order.
 */
fun JsonObject.toPlainMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for ((key, value) in entries) map[key] = plainValueOf(value)
    return map
}

private fun plainValueOf(value: Any?): Any? = when (value) {
    is JsonObject -> value.toPlainMap()
    is JsonArray -> value.items.map { plainValueOf(it) }
    is JsonString -> value.value
    is JsonNumber -> value.integral ?: value.decimal
    is JsonBoolean -> value.value
    else -> null
}

/**
 * A failure of a media job as the error it reports: an [EncodeException] stays as it is, and any
 * other throwable is an INTERNAL error with its message.
 */
fun Throwable.toMediaException(): EncodeException =
    this as? EncodeException ?: EncodeException(ErrorCode.INTERNAL, message ?: javaClass.name, emptyMap())

/** The object as plain values; see [toPlainMap]. */
fun jsonObjectToMap(value: JsonObject): Map<String, Any?> = value.toPlainMap()

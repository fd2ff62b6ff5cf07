package app.transcode

/**
 * Appends [value] to [out] as compact JSON text. Object entries keep their insertion order; strings
 * escape quotes, backslashes and control characters.
 */
fun writeJson(value: JsonValue?, out: StringBuilder) {
    when (value) {
        null, JsonNull -> out.append("null")
        is JsonObject -> {
            out.append('{')
            var first = true
            for ((key, entry) in value.entries) {
                if (!first) out.append(',')
                first = false
                writeJsonString(key, out)
                out.append(':')
                writeJson(entry, out)
            }
            out.append('}')
        }
        is JsonArray -> {
            out.append('[')
            for ((index, item) in value.items.withIndex()) {
                if (index > 0) out.append(',')
                writeJson(item as JsonValue?, out)
            }
            out.append(']')
        }
        is JsonString -> writeJsonString(value.value, out)
        is JsonNumber -> out.append(value.integral ?: value.decimal)
        is JsonBoolean -> out.append(value.value)
        else -> writeJsonString(value.toString(), out)
    }
}

private fun writeJsonString(text: String, out: StringBuilder) {
    out.append('"')
    for (c in text) {
        when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
        }
    }
    out.append('"')
}

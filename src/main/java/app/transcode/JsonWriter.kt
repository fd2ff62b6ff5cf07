package app.transcode

import app.json.Logger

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
                Logger.appendJson(out, key)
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
        is JsonString -> Logger.appendJson(out, value.value)
        is JsonNumber -> out.append(value.integral ?: value.decimal)
        is JsonBoolean -> out.append(value.value)
        else -> Logger.appendJson(out, value.toString())
    }
}


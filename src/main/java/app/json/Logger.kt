package app.json

/**
 * JSON writer for the diagnostics records: maps become objects (keys by their string form, in
 * iteration order), lists, other iterables and arrays become arrays, numbers and booleans are
 * written bare, null as null, and any other value as its string form.
 */
object Logger {

    @JvmStatic
    fun appendJson(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> appendString(out, value)
            is Boolean -> out.append(value)
            // JSON has no NaN or infinities; they are written as null.
            is Double -> if (value.isFinite()) out.append(value) else out.append("null")
            is Float -> if (value.isFinite()) out.append(value) else out.append("null")
            is Number -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((key, item) in value) {
                    if (!first) out.append(',')
                    first = false
                    appendString(out, key.toString())
                    out.append(':')
                    appendJson(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> appendArray(out, value.iterator())
            is Array<*> -> appendArray(out, value.iterator())
            else -> if (value.javaClass.isArray) appendArray(out, (0 until java.lang.reflect.Array.getLength(value)).map { java.lang.reflect.Array.get(value, it) }.iterator()) else appendString(out, value.toString())
        }
    }

    private fun appendArray(out: StringBuilder, items: Iterator<*>) {
        out.append('[')
        var first = true
        for (item in items) {
            if (!first) out.append(',')
            first = false
            appendJson(out, item)
        }
        out.append(']')
    }

    /** Quotes [text], escaping quotes, backslashes and control characters. */
    private fun appendString(out: StringBuilder, text: String) {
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
                else -> if (c.code < 0x20) out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}

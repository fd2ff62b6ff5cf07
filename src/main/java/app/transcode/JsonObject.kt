/*
 * Wraps an insertion-ordered map from keys to JSON values. Its typed lookups return null, rather
 * than throwing, when a key is missing or holds another kind of value, and its put converts plain
 * values first and returns the object so calls chain.
 */
package app.transcode

class JsonObject : JsonValue {
    val entries: LinkedHashMap<String, JsonValue>
    constructor() : this(LinkedHashMap<String, JsonValue>())
    /**
     * The given map is kept, not copied, so later changes through either reference show in both.
     */
    constructor(entries: LinkedHashMap<String, JsonValue>) {
        this.entries = entries
    }

    operator fun get(key: String): JsonValue? {
        return this.entries[key]
    }

    /**
     * Null for a missing key, for a non-number, or for a JsonNumber whose integral is null, such
     * as one holding only the decimal 2.5.
     */
    fun getIntegral(key: String): Long? {
        var value: JsonValue? = this.entries.get(key) as? JsonValue
        var number: JsonNumber? = (if (value is JsonNumber) value else null) as? JsonNumber
        var integral: Long? = if (number != null) number.integral else null
        return integral ?: null
    }

    fun getObject(key: String): JsonObject? {
        return (this.entries.get(key)) as? JsonObject
    }

    /** Stores [value] converted by [toJsonValue] and returns this object, so puts chain. */
    fun put(key: String, value: Any?): JsonObject {
        this.entries.put(key, toJsonValue(value))
        return this
    }

    operator fun set(key: String, value: JsonValue) {
        put(key, value)
    }

    operator fun iterator(): Iterator<Map.Entry<String, JsonValue>> = this.entries.entries.iterator()

    fun containsKey(key: String): Boolean = this.entries.containsKey(key)

    fun getString(key: String): String? {
        var value: JsonValue? = this.entries.get(key) as? JsonValue
        var string: JsonString? = (if (value is JsonString) value else null) as? JsonString
        var text: String? = if (string != null) string.value else null
        return text ?: null
    }

    fun string(key: String): String? = getString(key)

    fun long(key: String): Long? = getIntegral(key)
}

typealias JsonFields = JsonObject
typealias IssueList = JsonArray

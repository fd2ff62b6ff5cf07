/*
 * Wraps one JSON string value. Two instances are equal and hash alike exactly when their text
 * matches, and toString shows the text unquoted inside JsonString(...).
 */
package app.transcode

class JsonString : JsonValue {
    val value: String
    constructor(value: String) {
        this.value = value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonString) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "JsonString(value=$value)"
    }
}

/*
 * Holds a JSON number as an optional Long and an optional Double, and either, both or neither may
 * be set. Equality compares both exactly, so JsonNumber(1, null) differs from JsonNumber(null,
 * 1.0).
 */
package app.transcode

class JsonNumber : JsonValue {
    val integral: Long?
    val decimal: Double?
    constructor(integral: Long?, decimal: Double?) {
        this.integral = integral
        this.decimal = decimal
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonNumber) return false
        if (integral != other.integral) return false
        if (decimal != other.decimal) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = (result * 31) + (integral?.hashCode() ?: 0)
        result = (result * 31) + (decimal?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "JsonNumber(integral=$integral, decimal=$decimal)"
    }
}

/*
 * Holds the outcome of a stop request and converts it to a map for callers that need plain
 * key-value data. equals, hashCode and toString cover every constructor field. asMap, hashCode and
 * toString also add a fixed expected entry that is true and never stored.
 */
package app.runtime

class StopResult2(
    val ok: Boolean,
    val fullyReaped: Boolean,
    val generation: Long? = null,
    val pid: Long? = null,
    val claudePid: Long? = null,
    val exitCode: Int? = null,
    val message: String,
    val errorCode: String? = null,
) {
    /**
     * Null fields stay in the map as null values instead of being left out, so every key is always
     * present.
     */
    fun asMap(): Map<String, Any?> = mapOf(
        "ok" to ok,
        "fullyReaped" to fullyReaped,
        "generation" to generation,
        "expected" to true,
        "pid" to pid,
        "claudePid" to claudePid,
        "exitCode" to exitCode,
        "message" to message,
        "errorCode" to errorCode,
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StopResult2) return false
        return ok == other.ok && fullyReaped == other.fullyReaped && generation == other.generation &&
            pid == other.pid && claudePid == other.claudePid && exitCode == other.exitCode &&
            message == other.message && errorCode == other.errorCode
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field's hash, using 0 for a null field, in
        // the same order as asMap.
        var result = ok.hashCode()
        result = result * 31 + fullyReaped.hashCode()
        result = result * 31 + (generation?.hashCode() ?: 0)
        // "expected" is always true
        result = result * 31 + true.hashCode()
        result = result * 31 + (pid?.hashCode() ?: 0)
        result = result * 31 + (claudePid?.hashCode() ?: 0)
        result = result * 31 + (exitCode?.hashCode() ?: 0)
        result = result * 31 + message.hashCode()
        result = result * 31 + (errorCode?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "StopResult(ok=" + ok + ", fullyReaped=" + fullyReaped + ", generation=" + generation +
            ", expected=true, pid=" + pid + ", claudePid=" + claudePid + ", exitCode=" + exitCode +
            ", message=" + message + ", errorCode=" + errorCode + ")"
}

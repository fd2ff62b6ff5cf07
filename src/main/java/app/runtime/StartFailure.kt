/*
 * Holds a failed start as an error code, a stage, a transient flag and an optional retry delay,
 * and turns it into an ordered attribute map.
 */
package app.runtime

data class StartFailure(val code: String, val stage: String, val transient: Boolean, val retryAfterMs: Long?) {
    /**
     * The two-string form gives a non-transient failure with no retry delay.
     */
    constructor(value: String, result: String) : this(value, result, false, null)

    fun toAttributes(attemptId: String): LinkedHashMap<String, Any> {
        val linkedHashMap: LinkedHashMap<String, Any> = linkedMapOf(
            "errorCode" to code,
            "stage" to stage,
            "transient" to transient
        )
        // A null delay omits the key entirely, and attemptId always comes last.
        retryAfterMs?.let {
            linkedHashMap.put("retryAfterMs", it)
        }
        linkedHashMap.put("attemptId", attemptId)
        return linkedHashMap
    }
}

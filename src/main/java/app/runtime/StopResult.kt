/*
 * Outcome record whose toMap copies each property under its own name and keeps nulls as null
 * entries; ok defaults to true and errorCode to null.
 */
package app.runtime

internal data class StopResult(
    val ok: Boolean = true,
    val fullyReaped: Boolean,
    val generation: Long,
    val pid: Long?,
    val exitCode: Int?,
    val errorCode: String? = null,
    val message: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "ok" to ok,
        "fullyReaped" to fullyReaped,
        "generation" to generation,
        "pid" to pid,
        "exitCode" to exitCode,
        "errorCode" to errorCode,
        "message" to message,
    )
}

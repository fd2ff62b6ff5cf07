/*
 * Records an interrupted phone operation; toMap flattens it to strings, takes the value of the
 * delivery state and the reason, and leaves out taskId.
 */
package app.phoneuse2

data class PhoneInterruptionRecord(
    val conversationId: String,
    val op: String,
    val deliveryState: Callback,
    val reason: CommandDispatchInfo,
    val taskId: String,
) {
    fun toMap(): Map<String, String> =
        mapOf(
            "conversationId" to conversationId,
            "op" to op,
            "deliveryState" to deliveryState.value,
            "reason" to reason.value,
        )
}

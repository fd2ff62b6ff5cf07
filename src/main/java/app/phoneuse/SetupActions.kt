/*
 * Names the four step actions and recognises the retry and continue ids.
 */
package app.phoneuse

object SetupActions {
    val stepActions: Set<UserAction> = setOf(
        UserAction.ENABLE,
        UserAction.SHOW_DEVELOPER_MODE_STEPS,
        UserAction.ENTER_CODE,
        UserAction.OPEN_SELF_TEST,
    )

    /**
     * Exact string comparison against actionId(), so any other string gives false.
     */
    fun isRetryOrContinue(action: String): Boolean =
        action == UserAction.RETRY.actionId() || action == UserAction.CONTINUE.actionId()
}

/*
 * Identifies a turn to stop: process generation, turn key and engine ids.
 */
package app.task

data class NativeTurnStopTarget(
    val generation: Long,
    val key: TaskTurnKey,
    val engineSessionId: String?,
    val engineTurnId: String?,
)

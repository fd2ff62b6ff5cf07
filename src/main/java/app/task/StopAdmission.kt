/*
 * Session and turn ids that TurnRegistry.admitStop takes from the current entry.
 */
package app.task

data class StopAdmission(
		val sessionId: String?,
		val turnId: String?,
)

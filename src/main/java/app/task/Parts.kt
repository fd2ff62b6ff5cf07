/*
 * Fields of a parsed native instance token, as TokenCodec.parseToken returns them.
 */
package app.task

data class Parts(
		val epoch: String,
		val engine: String,
		val generation: Long,
)

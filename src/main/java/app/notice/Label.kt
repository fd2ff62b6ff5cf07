/*
 * Holds a text string placed at an anchor point, implementing Anchored.
 */
package app.notice

data class Label(
    val text: String,
    override val anchorX: Float,
    override val anchorY: Float,
) : Anchored

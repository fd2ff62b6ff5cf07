package app.notice

/** A label shown at an anchor point from [startMillis] on. */
data class LabelEvent(
    val startMillis: Long,
    val text: String,
    override val anchorX: Float,
    override val anchorY: Float,
) : AlertDisposition, Anchored {
    override fun getAtMillis(): Long = startMillis
}

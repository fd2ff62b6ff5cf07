package app.notice

/** A label placed for one frame: centred on [centerX], its baseline at [baselineY]. */
data class LabelLayout(
    val text: String,
    val centerX: Float,
    val baselineY: Float,
    val alpha: Float,
)

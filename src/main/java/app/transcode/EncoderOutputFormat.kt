package app.transcode

/** Scalar values of an encoder output format. */
data class EncoderOutputFormat(
    val width: Int?,
    val height: Int?,
    val bitrateBps: Int?,
    val profile: Int?,
    val level: Int?,
    val bitrateMode: Int?,
    val colorFormat: Int?,
    val colorRange: Int?,
    val colorStandard: Int?,
    val colorTransfer: Int?
)

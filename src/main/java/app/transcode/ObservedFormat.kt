/*
 * Holds the values read back from an encoder's output format; each numeric field is null when the
 * format did not report that key.
 */
package app.transcode

internal data class ObservedFormat(
    val encoderName: String,
    val hardware: Boolean?,
    val backend: String = "mediacodec-surface",
    val width: Int?,
    val height: Int?,
    val averageBitrateBps: Int?,
    val profile: Int?,
    val level: Int?,
    val bitrateMode: Int?,
    val colorFormat: Int?,
    val colorRange: Int?,
    val colorStandard: Int?,
    val colorTransfer: Int?,
)

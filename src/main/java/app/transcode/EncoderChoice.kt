/*
 * Holds one encoder's reported capability limits as plain values, with nullable bounds wherever a
 * range may be absent, plus an optional size-and-rate check of the same shape as
 * CallbackDispatcher kind 0.
 */
package app.transcode

/** An H.264 encoder and the capabilities the device reports for it. */
data class EncoderChoice(
    val name: String,
    val mimeType: String = "video/avc",
    val isHardware: Boolean?,
    val supportsSurfaceInput: Boolean,
    val colorFormats: List<Int>,
    val supportedWidthsLow: Int?,
    val supportedWidthsHigh: Int?,
    val supportedHeightsLow: Int?,
    val supportedHeightsHigh: Int?,
    val supportedFrameRatesLow: Int?,
    val supportedFrameRatesHigh: Int?,
    val bitrateLow: Int?,
    val bitrateHigh: Int?,
    val vbrSupported: Boolean,
    val cbrSupported: Boolean,
    val cqSupported: Boolean,
    val levels: List<Int>,
    val profiles: List<Int>,
    val widthAlignment: Int?,
    val heightAlignment: Int?,
    val sizeAndRateSupported: ((Int, Int, Double) -> Boolean)?,
) {
    /**
     * Same value as isHardware.
     */
    val hardware: Boolean? get() = isHardware
}

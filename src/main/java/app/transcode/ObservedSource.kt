/*
 * Decoder facts that buildDecoderSummary writes out; a null field was not reported.
 */
package app.transcode

internal data class ObservedSource(
    val decoderName: String,
    val hardware: Boolean?,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val hdr: String?,
    val decoderColorTransfer: Int?,
    val sdrRequested: Boolean,
)

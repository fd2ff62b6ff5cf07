/*
 * Describes a raw input frame stream and works out one frame's byte size: packed when a pixel
 * format is set, planar 4:2:0 otherwise.
 */
package app.transcode

data class MediaInputFormat(
    val width: Int,
    val height: Int,
    val fpsNumerator: Int,
    val fpsDenominator: Int,
    val pixelFormat: PixelFormat?,
    val rgb24: Boolean,
    val mode: String,
    val colorRangeFull: Boolean?,
    val chromaSiting: String?,
) {
    val pixelLayout: PixelFormat? get() = pixelFormat

    fun frameSize(): Int {
        val size = frameSizeLong()
        // The size is computed in Long first, so a frame too large for an Int fails here with a
        // message instead of wrapping.
        check(size <= Int.MAX_VALUE) { "frame size $size does not fit an Int" }
        return size.toInt()
    }

    fun frameSizeLong(): Long {
        val layout = pixelFormat
        return if (layout != null) {
            width.toLong() * height.toLong() * layout.bytesPerPixel
        } else {
            // Planar 4:2:0: a full-size luma plane plus two chroma planes rounded up to half size.
            val uvSize = ((width.toLong() + 1L) / 2L) * ((height.toLong() + 1L) / 2L)
            // Example: 5x3 gives a chroma plane of 3*2 = 6, so 15 + 2*6 = 27 bytes.
            width.toLong() * height.toLong() + 2L * uvSize
        }
    }
}

typealias InputInfo = MediaInputFormat

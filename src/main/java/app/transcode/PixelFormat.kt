package app.transcode

/** Pixel layout of raw input frames, by its wire name and bytes per pixel. */
enum class PixelFormat(val wire: String, val bytesPerPixel: Int) {
    RGB24("rgb24", 3),
    RGBA("rgba", 4),
}

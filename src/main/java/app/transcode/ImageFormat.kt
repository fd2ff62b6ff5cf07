package app.transcode

/** Image format of extracted frames, by the wire name a frames request gives in `params.format`. */
enum class ImageFormat(val wire: String) {
    JPEG("jpg"),
    PNG("png");

    val wireName: String get() = wire
}

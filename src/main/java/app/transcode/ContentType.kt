package app.transcode

/** The operation a media request names in its op field. */
enum class ContentType(val wireName: String) {
    ENCODE("encode"),
    FRAMES("frames"),
    STATUS("status"),
    CANCEL("cancel"),
    INFO("info"),
}

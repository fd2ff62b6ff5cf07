package app.transcode

/** The operation a media request names in its op field. */
enum class ContentType(val wireName: String) {
    ENCODE("encode"),
    FRAMES("frames"),
    STATUS("status"),
    CANCEL("cancel"),
    INFO("info");

    val wire: String get() = wireName

    val value: String get() = wireName

    companion object {
        /** The op whose wire name is [name], or null if none. */
        @JvmStatic
        fun findByName(name: String): ContentType? = entries.firstOrNull { it.wireName == name }
    }
}

typealias FileOp = ContentType

package app.diagnostics

/**
 * Patterns that mask user data in diagnostics text: [URI_PATTERN] is replaced with "<uri>" first,
 * then [PATH_PATTERN] with "<path>".
 */
object PathPatterns {

    /** content:// and file:// URIs, up to the next whitespace or quote. */
    @JvmField
    val URI_PATTERN = Regex("""\b(?:content|file)://[^\s"'<>]+""")

    /**
     * Absolute paths under the phone's shared storage and app data roots (/storage, /sdcard,
     * /mnt, /data), up to the next whitespace, quote or bracket.
     */
    @JvmField
    val PATH_PATTERN = Regex("""(?<![\w.\-/])/(?:storage|sdcard|mnt|data)(?:/[^\s"'<>()\[\]{},;]*)+""")
}

package app.transcode

/**
 * One shared instance stands for JSON null.
 */
object JsonNull : JsonValue {
    /** The instance itself. */
    val value: JsonNull get() = this

    val INSTANCE: JsonNull get() = this
}

package app.transcode

/**
 * One shared instance stands for JSON null.
 */
object JsonNull : JsonValue

package app.galretec.cache

/** A cached [value] and the clock reading, in milliseconds, at which it was stored. */
class TimedValue(val value: Any?, val timestampMs: Long)

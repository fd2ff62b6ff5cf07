package util

/** A value [source] and a [mark] last set from it; callers guard the mark themselves. */
class Clock(val source: Any?, @Volatile var mark: Any? = null)

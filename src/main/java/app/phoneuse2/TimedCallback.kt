package app.phoneuse2

/**
 * The last numbered command of a task: the number it was stamped with, its op and how far it got
 * towards the phone.
 */
data class TimedCallback(val timestampMs: Long, val tag: String, val callback: Callback?)

/*
 * Bundles two timestamps, wanted and idle flags, a nanosecond command time and two nullable
 * owners; wanted is a plain field for Java callers.
 */
package app.notice

data class Lifecycle(
    val hiddenFloor: Long,
    val lastShown: Long,
    @JvmField val wanted: Boolean,
    val lastCommandNanos: Long,
    val idle: Boolean,
    val owner: PhoneOverlayOwner?,
    val retiredOwner: PhoneOverlayOwner?,
)

package settings

/**
 * One set of location-engine settings, as loaded from the cloud configuration. [current] holds the
 * set in force; while it is null, every reader falls back to its own default.
 */
class SettingsHolder(
    @JvmField val ready: Boolean,
    @JvmField val limit: Long,
    @JvmField val active: Boolean,
    @JvmField val level: Int,
    @JvmField val count: Int,
    @JvmField val scale: Float,
    @JvmField val maxRecords: Int,
    @JvmField val flagged: Boolean,
    @JvmField val verbose: Boolean,
    @JvmField val retryCount: Int,
) {
    companion object {
        /** The settings in force, replaced whole when new ones load. */
        @Volatile
        @JvmField
        var current: SettingsHolder? = null
    }
}

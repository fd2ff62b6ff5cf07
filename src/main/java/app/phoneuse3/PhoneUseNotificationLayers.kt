package app.phoneuse3

/**
 * Per-layer notification state: app, channel and channel group.
 */
data class PhoneUseNotificationLayers(
    val app: Boolean?,
    val channel: Boolean?,
    val channelGroup: Boolean?,
)

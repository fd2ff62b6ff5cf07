/*
 * Holds the latest setup platform readings, each nullable, with the notification state grouped in
 * one layered value. EMPTY nulls every reading and every layer, and it serves as both the starting
 * and the reset value.
 */
package app.phoneuse

import app.phoneuse3.PhoneUseNotificationLayers

public data class PhoneUseSetupReadings(
    val developerOptionsEnabled: Boolean?,
    val wirelessDebugEnabled: Boolean?,
    val notifications: PhoneUseNotificationLayers,
    val batteryExempt: Boolean?,
    val keepAliveRunning: Boolean?,
    val keepAliveRestricted: Boolean?,
) {
    public companion object {
        public val EMPTY: PhoneUseSetupReadings = PhoneUseSetupReadings(
            developerOptionsEnabled = null,
            wirelessDebugEnabled = null,
            notifications = PhoneUseNotificationLayers(null, null, null),
            batteryExempt = null,
            keepAliveRunning = null,
            keepAliveRestricted = null,
        )
    }
}

package app.phoneuse

/**
 * High-level Phone Use prerequisite snapshot.
 */
data class PhoneUsePrerequisitesSnapshot(
    val developerOptionsEnabled: Boolean?,
    val notificationsEnabled: Boolean?,
    val wifiConnected: Boolean?,
    val batteryOptimizationIgnored: Boolean?,
    val keepAliveStateKnown: Boolean,
    val keepAliveLastSkipReason: String?,
    val brand: String?,
    val securityPatch: String?,
    val sdkInt: Int,
    val standbyRestricted: Boolean?,
    val localReturnUnconfirmed: Boolean,
    val developerOptionsRedacted: Boolean,
    val wirelessDebugEnabled: Boolean?
)

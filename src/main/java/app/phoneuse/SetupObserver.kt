package app.phoneuse

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.device.AppUtils
import app.phoneuse3.PhoneUseNotificationLayers

/** Reads the system settings that the setup steps wait on; each call reads them afresh. */
class SetupObserver internal constructor(internal val context: Context, private val environment: ConnectionMonitor) {
    private fun global(name: String): Boolean? =
        runCatching { parseFlag(Settings.Global.getString(context.contentResolver, name)) }.getOrNull()

    fun isDevelopmentEnabled(): Boolean? = global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)

    fun isAdbWifiEnabled(): Boolean? = global("adb_wifi_enabled")

    /** App, channel and channel-group notification state; the setup channel is created first. */
    fun createPlatformInfo(): PhoneUseNotificationLayers = AppUtils.getNotificationState(environment.platform, true)

    fun isIgnoringBatteryOptimizations2(): Boolean? = runCatching {
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)
    }.getOrNull()

    /** True when the system restricts the app's background work (standby bucket RESTRICTED). */
    fun isAvailable(): Boolean? = runCatching {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) false
        else context.getSystemService(UsageStatsManager::class.java).appStandbyBucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED
    }.getOrNull()
}

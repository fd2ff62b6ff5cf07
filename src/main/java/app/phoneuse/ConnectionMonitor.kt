/*
 * Collects network and device-prerequisite readings for the phone-use feature. getNetworkState
 * gathers candidate networks from three sources: the active network, the last selected one, and
 * knownNetworks, which NetworkCallbackListener fills. It reads each candidate's capabilities,
 * passes them with the Wi-Fi BSSID to selectNetwork, and stores the pick in lastNetwork.
 * getDeveloperState reads global settings, resolves the developer-options status, and logs
 * diagnostics only when the readings change. It returns a snapshot that also calls
 * getNetworkState.
 */
package app.phoneuse

import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.diagnostics2.DeviceDiagnostics
import app.phone.ipc.WakeLockHolder
import app.runtime.KeepAliveState
import app.runtime.LocaleContextWrapper
import java.util.HashSet

internal class ConnectionMonitor(
  context: Context,
  private val listener: () -> Boolean,
) {
  private val appContext = context.applicationContext
  val platform = WakeLockHolder(appContext, LocaleContextWrapper::wrapContext)

  val knownNetworks = HashSet<Network>()
  /**
   * Set by getNetworkState to the selected network; the callback clears it when that network is
   * lost.
   */
  var lastNetwork: Network? = null
  /**
   * Space-joined field values of the last CTL_DEVOPT log entry, so identical readings are not
   * logged again.
   */
  @Volatile private var lastSettingsDump: String? = null

  /**
   * Locks this instance, the same lock the callback takes, so knownNetworks cannot change while it
   * is being iterated.
   */
  @Synchronized
  fun getNetworkState(): PhoneUseNetworkState {
    // Without a connectivity service, reports not connected with the other two fields null.
    val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return PhoneUseNetworkState(false, null, null)
    val active = runCatching { connectivityManager.activeNetwork }.getOrNull()
    val previous = lastNetwork
    // Candidate order is previous, then active, then known; if the active network is also in
    // knownNetworks, distinct keeps it only once. Networks whose capabilities are null or throw
    // are dropped.
    val snapshots = (listOfNotNull(previous, active) + knownNetworks)
      .distinct()
      .mapNotNull { network ->
        val capabilities = runCatching { connectivityManager.getNetworkCapabilities(network) }.getOrNull() ?: return@mapNotNull null
        PhoneUseNetworkFacts(
          network = network,
          wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
          vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
          validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        )
      }
    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // Null when there is no WifiManager or the read fails.
    val wifiBssid = if (wifiManager != null) runCatching { wifiManager.connectionInfo?.bssid }.getOrNull() else null
    val selected = selectNetwork(snapshots, active, previous, wifiBssid)
    // Kept so it stays a candidate on the next call even if it is no longer the active network.
    lastNetwork = selected.network
    // Connected only when selectNetwork chose a network; otherwise the active network is still
    // reported.
    return PhoneUseNetworkState(
      selected.network != null,
      selected.network ?: active,
      selected.bssid,
    )
  }
  private fun getSetting(name: String): String? =
    Settings.Global.getString(appContext.contentResolver, name)
  // Reads the Developer Options / ADB settings. On SDK 37 and later a "0" for
  // `development_settings_enabled` is treated as redacted (indeterminate), not as disabled;
  // in that case wireless debugging or an ADB connection counts as evidence that it is enabled.
  fun getDeveloperState(
    debugBridgeActive: Boolean,
    adbAuthenticated: Boolean,
  ): PhoneUsePrerequisitesSnapshot {
    // Each setting read is wrapped, so a failure yields null like an unset value.
    val rawDeveloper = runCatching { getSetting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) }.getOrNull()
    val rawWifi = runCatching { getSetting("adb_wifi_enabled") }.getOrNull()
    val rawAdb = runCatching { getSetting(Settings.Global.ADB_ENABLED) }.getOrNull()
    val sdk = Build.VERSION.SDK_INT
    val devOpts = rawDeveloper?.trim()
    val devOptsReading =
      if (sdk >= 37 && devOpts == "0") DeveloperOptionsReading(null, true)
      else DeveloperOptionsReading(parseFlag(devOpts), false)
    val isRedacted = devOptsReading.redacted
    val dbg = parseFlag(rawWifi)
    // Example: SDK 37, raw "0", debugBridgeActive true gives redacted, so the third branch yields
    // true. On SDK 36 the same "0" goes through parseFlag and the second branch returns that
    // result as is.
    val enabled =
      when {
        devOptsReading.enabled == true -> true
        !isRedacted -> devOptsReading.enabled
        dbg == true || adbAuthenticated || debugBridgeActive -> true
        else -> null
      }
    // Makes the compare and the update of lastSettingsDump one step, so concurrent callers cannot
    // log the same readings twice.
    synchronized(this) {
      val fields =
        listOf<Pair<String, Any?>>(
          "sdk" to sdk,
          "sdkFull" to (if (sdk >= Build.VERSION_CODES.BAKLAVA) Build.VERSION.SDK_INT_FULL.toString() else "na"),
          "rawDev" to rawDeveloper,
          "rawAdb" to rawAdb,
          "rawWifi" to rawWifi,
          "authAdb" to adbAuthenticated,
          "direct" to debugBridgeActive,
          "redacted" to isRedacted,
          "enabled" to enabled,
          "wifiDebug" to dbg,
        )
      // Only the values, in fixed order, form the signature; null values render as "null".
      val signature = fields.joinToString(" ") { it.second.toString() }
      if (signature != lastSettingsDump) {
        lastSettingsDump = signature
        DeviceDiagnostics.log("CTL_DEVOPT", 0L, *fields.toTypedArray())
      }
    }
    // Each probe is wrapped in runCatching, so one failing probe leaves its field null instead of
    // failing the whole snapshot.
    return PhoneUsePrerequisitesSnapshot(
      developerOptionsEnabled = enabled,
      notificationsEnabled = runCatching { NotificationManagerCompat.from(platform.applicationContext).areNotificationsEnabled() }.getOrNull(),
      wifiConnected = runCatching { getNetworkState().connected }.getOrNull(),
      batteryOptimizationIgnored = runCatching {
        // A missing service makes the cast throw, which runCatching turns into null.
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.isIgnoringBatteryOptimizations(appContext.packageName)
      }.getOrNull(),
      keepAliveStateKnown = keepAlive() != null,
      keepAliveLastSkipReason = keepAlive()?.second,
      brand = Build.BRAND?.takeIf { it.isNotBlank() },
      securityPatch = Build.VERSION.SECURITY_PATCH?.takeIf { it.isNotBlank() },
      sdkInt = Build.VERSION.SDK_INT,
      standbyRestricted = runCatching {
        // appStandbyBucket needs API 28 (P), so older devices report null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) null
        else {
          val usageStatsManager = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
          usageStatsManager.appStandbyBucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED
        }
      }.getOrNull(),
      localReturnUnconfirmed = runCatching { listener.invoke() }.getOrNull() ?: false,
      developerOptionsRedacted = isRedacted,
      wirelessDebugEnabled = dbg,
    )
  }

  // The keep-alive service's readiness and its last recorded skip reason; null when unreadable.
  private fun keepAlive(): Pair<Boolean, String?>? =
    runCatching { KeepAliveState.ready to KeepAliveState.getLastSkipReason(appContext) }.getOrNull()


  companion object {
    // Lowercase colon-separated MAC address, e.g. a Wi-Fi BSSID.
    @JvmField val MAC_ADDRESS_PATTERN = Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")
  }
}

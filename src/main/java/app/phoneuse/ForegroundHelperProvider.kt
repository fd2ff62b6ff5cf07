/*
 * Turns a phone-use prerequisites snapshot into either one failure reason or a ready flag, and
 * hands out one shared PhoneUseRepository. resolveStatus checks in a fixed order: developer
 * options, then notifications, then background keep-alive, then Wi-Fi, and the first failing check
 * decides the reason. isReady requires every one of those conditions, including Wi-Fi only when a
 * task contract exists. getHelper builds the repository lazily with double-checked locking on the
 * volatile field.
 */
package app.phoneuse

import android.content.Context

import app.diagnostics2.DeviceDiagnostics

object ForegroundHelperProvider {
    @Volatile
    private var instance: PhoneUseRepository? = null

    fun resolveStatus(prerequisites: PhoneUsePrerequisitesSnapshot, hasTaskContract: Boolean): FailureReason2 {
        if (prerequisites.developerOptionsEnabled != true) {
            // A redacted reading cannot tell disabled from unreadable, so it reports UNKNOWN
            // instead of DEBUGGING_DISABLED.
            return if (prerequisites.developerOptionsRedacted) FailureReason2.UNKNOWN else FailureReason2.DEBUGGING_DISABLED
        }
        if (prerequisites.notificationsEnabled != true) {
            return FailureReason2.UNKNOWN
        }
        if (
            prerequisites.batteryOptimizationIgnored != true ||
            !prerequisites.keepAliveStateKnown ||
            prerequisites.keepAliveLastSkipReason.orEmpty().isNotEmpty()
        ) {
            return FailureReason2.BACKGROUND_RESTRICTED
        }
        // Without a task contract, Wi-Fi is never checked.
        if (!hasTaskContract) {
            return FailureReason2.NONE
        }
        return if (prerequisites.wifiConnected != true) {
            FailureReason2.NETWORK_UNTRUSTED
        } else {
            FailureReason2.NONE
        }
    }

    fun isReady(prerequisites: PhoneUsePrerequisitesSnapshot, hasTaskContract: Boolean): Boolean {
        return prerequisites.developerOptionsEnabled == true &&
            prerequisites.notificationsEnabled == true &&
            (!hasTaskContract || prerequisites.wifiConnected == true) &&
            prerequisites.batteryOptimizationIgnored == true &&
            prerequisites.keepAliveStateKnown &&
            prerequisites.keepAliveLastSkipReason.orEmpty().isEmpty()
    }

    fun getHelper(context: Context): PhoneUseRepository {
        // Fast path without the lock once the repository exists.
        instance?.let { return it }

        synchronized(this) {
            // Runs on every locked entry, before the second null check.
            DeviceDiagnostics.init(context.applicationContext)

            instance?.let { return it }

            val created = PhoneUseRepository(context.applicationContext)
            instance = created
            return created
        }
    }
}

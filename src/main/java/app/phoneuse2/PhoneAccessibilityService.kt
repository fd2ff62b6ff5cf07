package app.phoneuse2

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * Follows which app is in front, so phone commands can tell when the screen they were prepared
 * against moved to another app.
 */
class PhoneAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val name = event.packageName?.toString()?.takeIf { it.isNotBlank() } ?: return
        currentPackageName = name
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        currentPackageName = ""
        super.onDestroy()
    }

    companion object {
        /** The package of the window in front; empty while the service does not run. */
        @Volatile
        @JvmStatic
        var currentPackageName: String = ""
    }
}

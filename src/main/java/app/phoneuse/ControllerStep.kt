package app.phoneuse

import java.util.Locale

/**
 * Setup step the phone-use controller shows. PAUSED_RETRYABLE stands in for another step, which
 * the setup view carries as its resume phase.
 */
enum class ControllerStep {
    ENABLE_AND_CONSENT,
    ALLOW_NOTIFICATIONS,
    ALLOW_BACKGROUND,
    ENABLE_DEVELOPER_OPTIONS,
    CONNECT_WIFI,
    ENABLE_WIRELESS_DEBUGGING,
    WAIT_PAIRING_WINDOW,
    ENTER_PAIRING_CODE,
    PAIRING,
    CONNECTING,
    STARTING_HELPER,
    RETURN_FOR_SELF_TEST,
    SELF_TESTING,
    COMPLETE,
    PAUSED_RETRYABLE;

    /** Lower-case name used in the setup view key, like the failure reason beside it. */
    fun keyName(): String = name.lowercase(Locale.ROOT)
}

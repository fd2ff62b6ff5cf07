package app.phoneuse

import java.util.Locale

/** The one action the setup view offers the user for its phase. */
enum class UserAction {
    ENABLE,
    OPEN_NOTIFICATION_SETTINGS,
    OPEN_BACKGROUND_SETTINGS,
    SHOW_DEVELOPER_MODE_STEPS,
    APPROVE_NETWORK,
    OPEN_WIFI_SETTINGS,
    OPEN_WIRELESS_DEBUGGING,
    ENTER_CODE,
    NONE,
    OPEN_SELF_TEST,
    CONTINUE,
    RETRY;

    /** Lower-case name, the action string the Flutter side sends back. */
    fun actionId(): String = name.lowercase(Locale.ROOT)
}

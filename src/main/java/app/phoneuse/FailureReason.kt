package app.phoneuse

/** Why a setup step failed or paused, as the setup view and the controller report it. */
enum class FailureReason {
    NONE,
    SETTINGS_LAUNCH_FAILED,
    NETWORK_UNAPPROVED,
    WIRELESS_STATE_UNKNOWN,
    SERVICE_NOT_FOUND,
    WRONG_CODE,
    WINDOW_CLOSED,

    PAIRING_NOT_COMPLETED,
    PERMISSION_GRANT_FAILED,
    CONNECTION_FAILED,
    HELPER_FAILED,
    SELF_TEST_FAILED,
    USER_STOPPED,
    LOCKED,
}

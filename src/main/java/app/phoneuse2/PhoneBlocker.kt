package app.phoneuse2

/** What keeps the phone from taking commands; NONE when it is ready. */
enum class PhoneBlocker {
    NONE,
    SWITCH_OFF,
    CONSENT_MISSING,
    USER_STOPPED,
    LOCKED,
    WAITING_FOR_NETWORK,
    SETUP_INCOMPLETE,
    RECOVERING,
    NOT_READY_UNKNOWN,
}

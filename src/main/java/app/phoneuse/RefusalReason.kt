package app.phoneuse

import java.util.Locale

/** Why PhoneUseController skips a recovery attempt; [label] is the value logged as `refusal`. */
enum class RefusalReason {
    FEATURE_OFF,
    PRIVACY_NOT_ACCEPTED,
    USER_STOPPED,
    LOCKED,
    PREREQUISITES,
    NOT_PAIRED,
    NO_WIFI,
    ATTEMPT_SPENT;

    /** Lower-case name, like the other phone-use enums' wire strings. */
    val label: String
        get() = name.lowercase(Locale.ROOT)
}

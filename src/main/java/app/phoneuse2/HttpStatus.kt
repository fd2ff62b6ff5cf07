package app.phoneuse2

/**
 * The status a phone command answers with, written on the wire as [code]. The numbered codes are
 * the ones the app itself names (the refusal log entries, the file transfer's statuses and the
 * gate's E_PHONE_14 and E_PHONE_28); a status the app never numbers goes out under its name.
 */
enum class HttpStatus(val code: String) {
    INVALID_REQUEST("E-PHONE-INVALID_REQUEST"),
    SWITCH_OFF("E-PHONE-SWITCH_OFF"),
    LOCKED("E-PHONE-LOCKED"),
    SESSION_NOT_ACTIVE("E-PHONE-04"),
    SESSION_STALE("E-PHONE-05"),
    REJECTED_BY_TARGET("E-PHONE-REJECTED_BY_TARGET"),
    DEADLINE_SKIPPED("E-PHONE-14"),
    CANCELLED("E-PHONE-08"),
    TRY_LATER("E-PHONE-TRY_LATER"),
    BROKER_GONE("E-PHONE-28"),
    LOCAL_IO("E-PHONE-LOCAL_IO"),
    SCREEN_MOVED("E-PHONE-SCREEN_MOVED"),
    USER_TOOK_OVER("E-PHONE-USER_TOOK_OVER"),
    PAUSED("E-PHONE-PAUSED"),
    HANDED_OFF("E-PHONE-HANDED_OFF"),
    PATH_DENIED("E-PHONE-PATH_DENIED"),
    FILES_DISABLED("E-PHONE-17"),
    DESTINATION_EXISTS("E-PHONE-DESTINATION_EXISTS"),
    TRANSFER_VERIFY("E-PHONE-TRANSFER_VERIFY"),
    DEVICE_FILES_FAILED("E-PHONE-20"),
    AWAITING_USER_CONFIRMATION("E-PHONE-AWAITING_USER_CONFIRMATION"),
    APPS_LIST_FAILED("E-PHONE-APPS_LIST_FAILED"),
    UNSUPPORTED_USER("E-PHONE-29"),
}

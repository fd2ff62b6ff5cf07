package app.phoneuse

/**
 * Last failure of the phone-use service, as the snapshot reports it. [value] is the wire string
 * sent to Flutter as `failureCode`.
 */
enum class FailureReason2(val value: String) {
    NONE("none"),
    UNKNOWN("unknown"),
    DEBUGGING_DISABLED("debugging_disabled"),
    BACKGROUND_RESTRICTED("background_restricted"),
    NETWORK_UNTRUSTED("network_untrusted"),
    PAIRING_WINDOW_CLOSED("pairing_window_closed"),
    PAIRING_FAILED("pairing_failed"),
    ENDPOINT_LOST("endpoint_lost"),
    CONNECTION_FAILED("connection_failed"),
    HELPER_UNHEALTHY("helper_unhealthy"),
}

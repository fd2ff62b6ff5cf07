package app.phoneuse

/**
 * State of the on-device helper and its self-test, as the snapshot reports it. [value] is the wire
 * string sent to Flutter as `helperStatus`.
 */
enum class SelfTestState(val value: String) {
    STOPPED("stopped"),
    CHECKING("checking"),
    SELF_TESTING("self_testing"),
    READY("ready"),
    RESTRICTED("restricted"),
    FAILED("failed"),
}

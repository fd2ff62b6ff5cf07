package app.phoneuse

/**
 * Connection status of the phone-use service, as the snapshot reports it. [value] is the wire
 * string sent to Flutter as `connectionStatus`.
 */
enum class ServiceState(val value: String) {
    IDLE("idle"),
    WAITING_FOR_WIFI("waiting_for_wifi"),
    NEEDS_NETWORK_APPROVAL("needs_network_approval"),
    WAITING_FOR_WIRELESS_DEBUGGING("waiting_for_wireless_debugging"),
    NEEDS_WIRELESS_DEBUG_APPROVAL("needs_wireless_debug_approval"),
    WAITING_FOR_PAIRING_WINDOW("waiting_for_pairing_window"),
    PAIRING("pairing"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    FAILED("failed"),
}

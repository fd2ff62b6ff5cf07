package app.phoneuse

/**
 * Pairing identity of this app with the phone's wireless debugging, as the snapshot reports it.
 * [value] is the wire string sent to Flutter as `identityStatus`.
 */
enum class PairingState2(val value: String) {
    NOT_PAIRED("not_paired"),
    PAIRED("paired"),
    REVOKED("revoked"),
}

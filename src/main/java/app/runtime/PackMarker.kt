package app.runtime

/**
 * State of a pack's done marker against the bundled sha256: ABSENT when there is no readable
 * marker, MATCH when it holds that sha256, MISMATCH when it holds another.
 */
enum class PackMarker {
    ABSENT,
    MATCH,
    MISMATCH,
}

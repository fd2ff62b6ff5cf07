package app.transcode

/** How a frames request picks its frames: every keyframe, one every N seconds, or at given times. */
enum class SeekMode(val wireName: String) {
    KEYFRAMES("keyframes"),
    EVERY("every"),
    AT("at"),
}

typealias ExtractionMode = SeekMode

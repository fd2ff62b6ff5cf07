package app.transcode

/** Error codes of the media protocol, written as their own names. */
enum class ErrorCode {
    BAD_REQUEST,
    BUSY,
    NO_SUCH_JOB,
    NOT_READY,
    DISCONNECTED,
    CANCELLED,
    INTERNAL,
    PATH_REJECTED,
    INPUT_FORMAT,
    INPUT_MISSING,
    UNSUPPORTED,
    IO,
    GRAPHICS,
    NO_HARDWARE_DECODER;

    val value: String get() = name
}

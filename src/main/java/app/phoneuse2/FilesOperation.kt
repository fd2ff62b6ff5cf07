package app.phoneuse2

/** The operation of a files request. */
enum class FilesOperation {
    LIST,
    PULL,
    PUSH,
}

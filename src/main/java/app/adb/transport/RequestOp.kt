package app.adb.transport

/** The service a helper file channel carries, named to the helper by [serviceName]. */
enum class RequestOp(val serviceName: String) {
    SHELL("shell"),
    SYNC("sync"),
}

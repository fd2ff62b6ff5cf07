package app.adb.transport

/** How the active helper session is reached: straight from the app, or through an ADB stream. */
enum class HostSession {
    DIRECT,
    ADB,
}

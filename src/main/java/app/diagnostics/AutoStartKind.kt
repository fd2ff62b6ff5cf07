package app.diagnostics

/** Which settings screen lets the user allow the app to start in the background. */
enum class AutoStartKind {
    VENDOR_AUTOSTART,
    SAMSUNG_NEVER_SLEEPING,
    APP_DETAILS,
}

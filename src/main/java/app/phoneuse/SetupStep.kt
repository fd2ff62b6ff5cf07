package app.phoneuse

/** A system setting that a setup step waits on; its readings are refreshed while the step shows. */
enum class SetupStep {
    NOTIFICATIONS,
    BACKGROUND,
    DEVELOPER_OPTIONS,
    WIRELESS_DEBUGGING,
}

package app.phoneuse3

/** The button of a setup step's notification. */
internal enum class SetupNotificationAction {
    /** Takes the pairing code in the notification. */
    ENTER_CODE,
    /** Runs the step's action (continue, retry, approve the network) without opening the app. */
    RUN,
    /** Opens the app at the step. */
    OPEN_APP,
    NONE,
}

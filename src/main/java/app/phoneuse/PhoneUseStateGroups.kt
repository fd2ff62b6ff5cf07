package app.phoneuse

/**
 * Groups of setup steps the setup view marks: [attentionPhases] are the steps the app works
 * through on its own while the user waits (the view's busy flag), [progressPhases] the wireless
 * debugging steps the user carries out in the system settings, for which the view offers help
 * (as it does for a paused step).
 */
object PhoneUseStateGroups {
    @JvmField
    val attentionPhases: Set<ControllerStep> = setOf(
        ControllerStep.PAIRING,
        ControllerStep.CONNECTING,
        ControllerStep.STARTING_HELPER,
        ControllerStep.SELF_TESTING,
    )

    @JvmField
    val progressPhases: Set<ControllerStep> = setOf(
        ControllerStep.ENABLE_DEVELOPER_OPTIONS,
        ControllerStep.ENABLE_WIRELESS_DEBUGGING,
        ControllerStep.WAIT_PAIRING_WINDOW,
        ControllerStep.ENTER_PAIRING_CODE,
    )
}

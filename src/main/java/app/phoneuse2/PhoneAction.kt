package app.phoneuse2

/** One command of the agent to the phone. */
interface PhoneAction {
    /** The op this command answers under. */
    val type: ActionKind
}

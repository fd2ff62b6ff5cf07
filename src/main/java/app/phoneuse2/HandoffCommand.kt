package app.phoneuse2

/** Handoff action with its reason and optional intent. */
data class HandoffCommand(val reason: HandoffReason, val intent: String?) : PhoneAction {
    /**
     * The kind is always HANDOFF, whatever the reason or intent.
     */
    override val type: ActionKind
        get() = ActionKind.HANDOFF

    override fun toString(): String = "Handoff(reason=$reason, intent=$intent)"
}

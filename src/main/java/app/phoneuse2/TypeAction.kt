package app.phoneuse2

/**
 * Type the given text.
 */
data class TypeAction(val text: String) : PhoneAction {
    override val type = ActionKind.TYPE

    /**
     * Prints the whole typed text under the label TypeText, not TypeAction.
     */
    override fun toString(): String = "TypeText(text=$text)"
}

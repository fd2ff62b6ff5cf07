package app.phoneuse2

/**
 * Launch the application with the given package name.
 */
data class LaunchAction(val packageName: String) : PhoneAction {
    override val type = ActionKind.LAUNCH

    /**
     * Overrides the generated data-class text, so output reads Launch(...) instead of
     * LaunchAction(...).
     */
    override fun toString(): String = "Launch(packageName=$packageName)"
}

package app.phoneuse2

/** Ask about the installed apps. */
object AppsAction : PhoneAction {
    override val type = ActionKind.APPS
}

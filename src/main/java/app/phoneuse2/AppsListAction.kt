package app.phoneuse2

/** List the installed apps. */
object AppsListAction : PhoneAction {
    override val type = ActionKind.APPS_LIST
}

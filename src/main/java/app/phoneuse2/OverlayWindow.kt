package app.phoneuse2

/** The active claim of a task: labeled with the owner token of the task that made it. */
class OverlayWindow(val ownerToken: String?) : Labeled {
    override fun getLabel(): String? = ownerToken
}

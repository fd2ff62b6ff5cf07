package app.phoneuse

/** The shell-uid helper process that phone use runs its commands through. */
object HelperProcess {
    /** Stops the helper of the running phone use; [force] also drops the ADB connection under it. */
    fun stop(force: Boolean) {
        PhoneUseRepository.instance?.stopHelper(force)
    }
}

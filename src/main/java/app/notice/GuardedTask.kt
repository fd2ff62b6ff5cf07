package app.notice

/** Runs [action] on the main thread only while [controller] still wants the overlay shown. */
class GuardedTask(private val controller: PhoneOverlayController, private val action: () -> Any?) : () -> Unit {
    override fun invoke() {
        if (controller.state.get().wanted) action()
    }
}

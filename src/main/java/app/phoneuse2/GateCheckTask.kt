package app.phoneuse2

/** Whether the gate still lets commands of [generation] through; an overlay gesture shows only then. */
class GateCheckTask(private val controller: PhoneIpcController, private val generation: Long) : () -> Boolean {
    override fun invoke(): Boolean = controller.checkGate(generation) == null
}

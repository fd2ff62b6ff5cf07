package app.phoneuse2

/** End the phone task. */
object DoneRequest : PhoneAction {
    override val type = ActionKind.DONE
}

/** The done request under the name the IPC admission gives it: the finish of a task. */
typealias FinishAction = DoneRequest

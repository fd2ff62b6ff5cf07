package app.phoneuse2

/** Begin a phone task; later commands name it by the id the answer carries. */
object TaskBeginAction : PhoneAction {
    override val type = ActionKind.TASK_BEGIN
}

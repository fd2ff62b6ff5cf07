package app.runtime

import app.task.TaskTurnKey

/** Posts the notice that brings the person back to a conversation (and its turn); true when it was posted. */
fun interface NotificationChannelOpener {
    fun call(conversationId: String?, turn: TaskTurnKey?): Any?
}

package task

/** The task the phone is being used for, and its current turn. */
data class ActiveTask(val taskId: String, val turnId: String?)

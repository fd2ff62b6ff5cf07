package app.phoneuse2

/** Why an agent's phone task was interrupted; [value] is the wire string sent to Flutter. */
enum class CommandDispatchInfo(val value: String) {
    CONNECTION("connection"),
    ENGINE("engine"),
}

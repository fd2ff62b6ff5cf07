package app.phoneuse2

/** The op of a phone command, as named on the wire. */
enum class ActionKind(val wireName: String) {
    SCREEN("screen"),
    TAP("tap"),
    SWIPE("swipe"),
    TYPE("type"),
    KEY("key"),
    LAUNCH("launch"),
    BACK("back"),
    WAIT("wait"),
    WAIT_IDLE("wait-idle"),
    TASK_BEGIN("task-begin"),
    DONE("done"),
    STATUS("status"),
    HANDOFF("handoff"),
    FILES_LIST("files-list"),
    FILES_PULL("files-pull"),
    FILES_PUSH("files-push"),
    APPS("apps"),
    APPS_LIST("apps-list"),
    ;

    companion object {
        /** The kind named [wireName] on the wire; null for an unknown op. */
        fun fromWire(wireName: String?): ActionKind? = entries.firstOrNull { it.wireName == wireName }
    }
}

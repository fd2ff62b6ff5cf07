package app.notice

/** An app being launched. */
class LaunchEvent(val packageName: String) : InputEvent

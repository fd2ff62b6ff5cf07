package app.notice

/** Text typed into the focused field, whose bounds are known when the screen was read. */
class TypeTextEvent(val focusBounds: Bounds?) : InputEvent

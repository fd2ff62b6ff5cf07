package app.notice

/** The capsule's phase, shown by its dot; the order picks the dot shape and the state text. */
enum class DotState {
    WORKING,
    HANDOFF,
    RECOVERING,
    AWAITING_USER,
    NEEDS_YOU,
}

package app.task

/**
 * Outcome of TurnRegistry.startTurn: the turn was registered (STARTED), it was already the
 * conversation's current turn (UNCHANGED), or the conversation's previous turn is still stopping
 * and the new one is refused (REFUSED_STOPPING).
 */
enum class StartResult {
    STARTED,
    UNCHANGED,
    REFUSED_STOPPING,
}

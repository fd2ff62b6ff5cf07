package app.runtime

/**
 * Lifecycle phase of an engine generation: IDLE once stopped and released, STARTING while a start
 * holds the slot before the spawn, ACTIVE after the spawn, STOPPING while a stop is under way.
 */
enum class IdlePhase {
    IDLE,
    STARTING,
    ACTIVE,
    STOPPING,
}

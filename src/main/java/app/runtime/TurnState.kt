package app.runtime

import app.task.PendingKind

/**
 * What is known of a (thread, turn) pair whose notification came before the turn/start response
 * that links it to a task: it started, or it finished with an outcome.
 */
sealed interface TurnState

object TurnStarted : TurnState {
    override fun toString(): String = "TurnStarted"
}

data class TurnFinished(val outcome: PendingKind) : TurnState

package app.runtime

/**
 * Base of the results a request can end in: a Failure with its code, or the outcome of a Codex
 * turn/start write (RegisteredState, TurnStoppingResult, TurnStartIgnored).
 */
abstract class BaseFailure

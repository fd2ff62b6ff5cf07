package app.runtime;

/**
 * State of a run: IdleState while nothing runs, TerminalState once it ended with an outcome.
 */
public abstract class RunState {
}

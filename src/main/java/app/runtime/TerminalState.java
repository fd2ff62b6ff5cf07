/*
 * Run state for a finished run that carries its PendingKind outcome. Equality compares only the
 * outcome, by reference. hashCode uses the outcome alone and throws if it is null.
 */
package app.runtime;

import app.task.PendingKind;

public final class TerminalState extends RunState {
    public final PendingKind outcome;

    public TerminalState(PendingKind outcome) {
        this.outcome = outcome;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TerminalState)) {
            return false;
        }
        return this.outcome == ((TerminalState) obj).outcome;
    }

    @Override
    public final int hashCode() {
        return this.outcome.hashCode();
    }

    @Override
    public final String toString() {
        return "Terminal(outcome=" + this.outcome + ")";
    }
}

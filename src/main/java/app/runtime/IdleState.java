/*
 * Stateless run state shared as the single INSTANCE; with no equals override, equality is
 * identity.
 */
package app.runtime;

public final class IdleState extends RunState {
    public static final IdleState INSTANCE = new IdleState();
}

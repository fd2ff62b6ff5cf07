/*
 * Mutable per-task state with no logic of its own: two raw id sets, active and finished flags, a
 * Notifier state and an error string.
 */
package app.task;

import java.util.HashSet;

public final class TaskTracker {
    public final HashSet pendingIds = new HashSet();
    public final HashSet seenIds = new HashSet();
    public boolean active;
    public boolean finished;
    public Notifier state;
    public String error;

    public TaskTracker() {
        // state starts as Notifier.NONE, not null.
        this.state = Notifier.NONE;
    }
}

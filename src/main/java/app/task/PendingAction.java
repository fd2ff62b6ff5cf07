/*
 * Pairs a task turn key and a sequence number, both fixed, with a label and a payload that start
 * null and can be set later.
 */
package app.task;

public final class PendingAction {
    public final TaskTurnKey key;
    public final long sequence;
    public String label;
    public String payload;

    public PendingAction(TaskTurnKey key, long sequence) {
        this.key = key;
        this.sequence = sequence;
        this.label = null;
        this.payload = null;
    }
}

/*
 * Value object whose only varying part is shown. handled is always true and withdrawn is always
 * false, and they appear only in toString and hashCode.
 */
package app.task;

public final class TaskAlertDisposition {
    public final boolean shown;

    public TaskAlertDisposition(boolean shown) {
        this.shown = shown;
    }

    @Override
    public final String toString() {
        return "TaskAlertDisposition(handled=true, shown=" + shown + ", withdrawn=false)";
    }

    @Override
    public final int hashCode() {
        // The hash follows the order handled, shown, withdrawn, so only shown changes it.
        int hc = Boolean.hashCode(true);
        hc = hc * 31 + Boolean.hashCode(shown);
        return hc * 31 + Boolean.hashCode(false);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskAlertDisposition)) return false;
        TaskAlertDisposition that = (TaskAlertDisposition) other;
        if (shown != that.shown) return false;
        return true; // handled and withdrawn are both constants
    }
}

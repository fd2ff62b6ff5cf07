/*
 * Runs a RequestOp with op 17 for each task at once on the calling thread, with no executor. It
 * keeps the Task given at construction in callback.
 */
package app.location.task;

import com.google.android.gms.tasks.Task;

import app.engine.RequestOp;

public final class DirectCallbackDispatcher implements TaskDispatcher {
    public final Task callback;

    public DirectCallbackDispatcher(Task callback) {
        this.callback = callback;
    }

    @Override
    public final void dispatch(Task task) {
        new RequestOp(17, this, task, false).run();
    }
}

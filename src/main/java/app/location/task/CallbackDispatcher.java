/*
 * Hands a finished Task to a callback on a given Executor, with the constructor choosing the
 * behaviour. A SuccessListener (kind 0) is scheduled for every task. A FailureListener (kind 1)
 * runs only for tasks that neither succeeded nor were cancelled. An OnSuccessListener (kind 2)
 * runs only for successful tasks. Each accepted dispatch wraps op 18, 19 or 20, this dispatcher
 * and the task in a RequestOp and executes it on the executor.
 */
package app.location.task;

import app.engine.RequestOp;

import java.util.concurrent.Executor;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class CallbackDispatcher implements TaskDispatcher {
    /**
     * Fixed to 0, 1 or 2 by the constructor used; dispatch branches on it.
     */
    public final int kind;

    public final Object lock;

    public final Executor executor;

    public final Object callback;

    public CallbackDispatcher(Executor dispatcher, SuccessListener callback) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = dispatcher;
        this.callback = callback;
    }

    public CallbackDispatcher(Executor dispatcher, FailureListener callback) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = dispatcher;
        this.callback = callback;
    }

    public CallbackDispatcher(Executor dispatcher, OnSuccessListener callback) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = dispatcher;
        this.callback = callback;
    }

    @Override
    public final void dispatch(Task task) {
        int op;
        switch(this.kind){
            case 0:
                synchronized(this.lock) {}
                op = 18;
                break;
            case 1:
                // A cancelled task does not count as a failure here, so failure callbacks skip it.
                if (task.isSuccessful() || task.isCanceled()) {
                    return;
                }
                synchronized(this.lock) {}
                op = 19;
                break;
            default:
                if (!task.isSuccessful()) {
                    return;
                }
                synchronized(this.lock) {}
                op = 20;
        }

        this.executor.execute(new RequestOp(op, this, task, false));
    }
}

// A merged task of the location code: its op picks the job (ops 17-20 hand a completed Play services
// task to its listener, op 21 hands a network fix to the tracker).
package app.engine;

import app.location.task.CallbackDispatcher;
import app.location.task.DirectCallbackDispatcher;
import app.location.task.FailureListener;
import app.location.task.SuccessListener;

import com.amap.location.support.bean.location.AmapLocation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import tracker.TrackerState;

/**
 * Op 17 wakes the threads waiting on a direct dispatcher's task; 18 tells a complete listener,
 * 19 a failure listener (with the task's exception), 20 a success listener (with its result); 21
 * hands the fix (second) to the tracker (first).
 */
public final class RequestOp implements Runnable {
    public final int op;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public RequestOp(int op, Object first, Object second, boolean flag) {
        this.op = op;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (op) {
            case 17: {
                Task callback = ((DirectCallbackDispatcher) first).callback;
                synchronized (callback) {
                    callback.notifyAll();
                }
                return;
            }
            case 18:
                ((SuccessListener) ((CallbackDispatcher) first).callback).onSuccess((Task) second);
                return;
            case 19:
                ((FailureListener) ((CallbackDispatcher) first).callback).onFailure(((Task) second).getException());
                return;
            case 20:
                ((OnSuccessListener) ((CallbackDispatcher) first).callback).onSuccess(((Task) second).getResult());
                return;
            default:
                ((TrackerState) first).onLocation((AmapLocation) second);
        }
    }
}

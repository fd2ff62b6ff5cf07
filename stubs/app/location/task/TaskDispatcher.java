// Stand-in for a piece of Google Play services' Tasks (the internal listener-dispatch interface,
// which its public API does not carry).
package app.location.task;

import com.google.android.gms.tasks.Task;

/** Hands a completed task to one registered listener. */
public interface TaskDispatcher {
    void dispatch(Task task);
}

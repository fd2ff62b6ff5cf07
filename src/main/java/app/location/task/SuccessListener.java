/*
 * Callback receiving a task; CallbackDispatcher's kind 0 constructor accepts it.
 */
package app.location.task;

import com.google.android.gms.tasks.Task;

public interface SuccessListener {

  void onSuccess(Task result);
}

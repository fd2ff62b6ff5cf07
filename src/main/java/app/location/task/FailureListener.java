/*
 * Callback receiving the exception of a failed task; CallbackDispatcher kind 1 accepts it.
 */
package app.location.task;

public interface FailureListener {

  void onFailure(Exception error);
}

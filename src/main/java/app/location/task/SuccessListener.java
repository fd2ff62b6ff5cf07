package app.location.task;

public interface SuccessListener {

  /**
   * The argument is the task itself, not a separate result value.
   */
  void onSuccess(IodSatelliteListener result);
}

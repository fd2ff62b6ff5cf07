/*
 * Callback through which a resampling channel delivers each timestamped float frame.
 */
package app.sensor2;

public interface SensorListener {
  void onSensorChanged(long timestamp, float[] values);
}

/*
 * Holds a timestamp and a six-slot float frame.
 */
package app.sensor2;

public final class SensorData {
  public final float[] values = new float[6];
  public long timestamp;
}

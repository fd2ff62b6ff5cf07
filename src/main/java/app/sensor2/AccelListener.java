package app.sensor2;

import com.loc.r_2;

/**
 * Forwards the accelerometer channel's six-value frames; the magnetometer channel's resampler reaches
 * the controller through it (MagneticRelay).
 */
public final class AccelListener implements SensorListener {
  public final SensorController controller;

  public AccelListener(SensorController controller) {
    this.controller = controller;
  }

  @Override
  public void onSensorChanged(long timestamp, float[] values) {
    if (values != null && values.length == 6) {
      r_2 listener = this.controller.sensorListener;
      if (listener != null) {
        // The timestamp is divided by 1,000,000 before forwarding.
        listener.onSetAccelerometer(timestamp / 1000000L, 40, values[0], values[1], values[2], values[3], values[4], values[5]);
      }
    }

  }
}

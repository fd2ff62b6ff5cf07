/*
 * Acts both as the hook that runs once the worker looper is ready and as the output of
 * SensorController's gyroscope channel. When the looper is ready it builds the controller's client
 * from the provider's handler and replays any mode requested earlier. Each six-value frame is
 * forwarded with its timestamp divided by 1,000,000, e.g. 5,000,000,000 becomes 5000.
 */
package app.sensor2;

import com.google.crypto.tink.shaded.protobuf.r0_2;
import com.loc.r_2;

import logging.Logger;
import app.media.worker.LooperHolder;
import app.worker.LooperReadyCallback;

public final class GyroListener implements LooperReadyCallback, SensorListener {
  public final SensorController controller;

  public GyroListener(SensorController controller) {
    this.controller = controller;
  }

  @Override
  public void onLooperReady(LooperHolder holder) {
    this.controller.client = r0_2.c.a(this.controller.provider.getHandler(), null);
    Logger.log("sensorpxy", "sensor init");
    if (this.controller.pendingMode != 0) {
      SensorController.setMode(this.controller, this.controller.pendingMode);
    }
  }

  @Override
  public void onSensorChanged(long timestamp, float[] values) {
    if (values != null && values.length == 6) {
      r_2 listener = this.controller.sensorListener;
      if (listener != null) {
        listener.onSetGyroscope(timestamp / 1000000L, 40, values[0], values[1], values[2], values[3], values[4], values[5]);
      }
    }

  }
}

/*
 * Process-wide singleton that picks which hardware sensors feed SensorEventHandler and owns the
 * three resampling channels that pass repacked frames on to the shared sensorListener.
 * setLocationMode posts a mode switch to the client once the client exists; until then it stores
 * the request in pendingMode, which GyroListener replays through setMode when it builds the
 * client. setMode stops all listening and then registers the sensor set for the new mode. Modes 1
 * and 2 also register pressure, while any other mode leaves everything stopped.
 */
package app.sensor2;

import com.google.crypto.tink.shaded.protobuf.r0_2;
import com.loc.r_2;

import config.CloudConfig;
import app.engine.TaggedHolder;
import app.locator.SwitchTask;
import logging.Logger;
import app.media.worker.LooperThread;
import app.sensor.MapHolder;
import app.transcode.MagneticResampler;
import app.transcode.SensorResampler;

public final class SensorController {
  public static final SensorController INSTANCE = new SensorController();
  public final SensorEventHandler eventHandler = new SensorEventHandler(this);
  public final SensorResampler accelChannel;
  public final SensorResampler gyroChannel;
  /**
   * Fixed at construction; decides whether heading comes from the orientation sensor (type 3) or
   * from accelerometer plus magnetic readings.
   */
  public final boolean hasOrientationSensor;
  /**
   * Read by SensorEventHandler on every reading to pick heading and orientation processing; 0
   * means neither runs.
   */
  public volatile int mode;
  public LooperThread provider;
  public final MagneticResampler magnetChannel;
  /**
   * Elapsed time of the last heading update, used for the 100 ms throttle; 0 means no update yet.
   */
  public long lastSensorTime;
  public TaggedHolder client;
  /**
   * Mode requested before the client existed; 0 means nothing is pending.
   */
  public volatile int pendingMode;
  public r_2 sensorListener;

  public SensorController() {
    this.mode = 0;
    this.pendingMode = 0;
    this.accelChannel = new SensorResampler((SensorListener) new AccelListener(this));
    this.gyroChannel = new SensorResampler(new GyroListener(this));
    this.magnetChannel = new MagneticResampler(new AccelListener(this));
    r0_2.d.d().getClass();
    this.hasOrientationSensor = MapHolder.INSTANCE.getSensorInfo(3) != null;
  }

  public static void setMode(SensorController controller, int newMode) {
    // Requesting the current mode again does nothing, not even a restart of listening.
    if (newMode != controller.mode) {
      r0_2.d.d().stopListening(controller.eventHandler);
      // Mode 1 needs heading only: the orientation sensor if present, otherwise the accelerometer
      // plus the magnetic input, all at rate value 2.
      if (newMode == 1) {
        if (controller.hasOrientationSensor) {
          r0_2.d.d().startListening(controller.eventHandler, 3, 2, controller.client);
        } else {
          r0_2.d.d().startListening(controller.eventHandler, 1, 2, controller.client);
          controller.registerSensors(2);
        }
      } else {
        // Any mode other than 1 or 2, including 0, leaves every sensor stopped and returns before
        // the pressure registration below.
        if (newMode != 2) {
          controller.mode = newMode;
          return;
        }

        // A missing key returns the default -1, and any negative value becomes rate 1.
        int rate = CloudConfig.store.getInt(-1, "sensorfreq");
        if (rate < 0) {
          rate = 1;
        }

        r0_2.d.d().startListening(controller.eventHandler, 1, rate, controller.client);
        r0_2.d.d().getClass();
        MapHolder sensors = MapHolder.INSTANCE;
        // uncalibrated gyroscope is used when available
        if (sensors.getSensorInfo(16) == null) {
          r0_2.d.d().startListening(controller.eventHandler, 4, rate, controller.client);
        } else {
          r0_2.d.d().startListening(controller.eventHandler, 16, rate, controller.client);
        }

        controller.registerSensors(rate);
        if (controller.hasOrientationSensor) {
          r0_2.d.d().startListening(controller.eventHandler, 3, 2, controller.client);
        }

        r0_2.d.d().getClass();
        if (sensors.getSensorInfo(7) != null) {
          r0_2.d.d().startListening(controller.eventHandler, 7, 2, controller.client);
        }
      }

      // Modes 1 and 2 both end by registering the pressure sensor (type 6).
      r0_2.d.d().startListening(controller.eventHandler, 6, 3, controller.client);
    }

    controller.mode = newMode;
  }

  /**
   * Logs the request and whether the client exists; with a client the switch is posted to it and
   * any pending mode is dropped, otherwise only the latest request is kept.
   */
  public final synchronized void setLocationMode(int newMode) {
    StringBuilder message = new StringBuilder();
    message.append("updateLocationSensor,mode:");
    message.append(newMode);
    message.append(" init:");
    boolean initialized;
    if (this.client != null) {
      initialized = true;
    } else {
      initialized = false;
    }

    message.append(initialized);
    Logger.log("sensorpxy", message.toString());
    if (this.client != null) {
      this.pendingMode = 0;
      TaggedHolder holder = this.client;
      holder.postToHandler(new SwitchTask(this, newMode, 2));
    } else {
      this.pendingMode = newMode;
    }

  }

  public final void registerSensors(int rate) {
    r0_2.d.d().getClass();
    // uncalibrated magnetic field sensor is used when available
    if (MapHolder.INSTANCE.getSensorInfo(14) == null) {
      r0_2.d.d().startListening(this.eventHandler, 2, rate, this.client);
    } else {
      r0_2.d.d().startListening(this.eventHandler, 14, rate, this.client);
    }

  }
}

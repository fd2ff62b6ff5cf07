/*
 * Turns raw sensor readings into heading, orientation, temperature and pressure updates for the
 * controller's listener. onReadingUpdate dispatches on the controller's mode. Every nonzero mode
 * computes heading, and mode 2 also repacks readings into six-value frames for the resampling
 * channels and reports orientation. Heading comes either straight from the orientation sensor or
 * from the stored accelerometer and magnetic arrays, and both paths fill the orientation array
 * that later orientation reports send. Any exception while handling a reading is swallowed, so a
 * bad reading just skips its updates.
 */
package app.sensor2;

import android.os.SystemClock;

import com.google.crypto.tink.shaded.protobuf.r0_2;
import com.loc.r_2;

import app.device.AppUtils;
import app.sensor.MapHolder;
import sensorsource.SensorSource;

public final class SensorEventHandler extends AppUtils {
  /**
   * Slots hold the pitch-like angle, the roll-like angle and the heading, in the order sent by
   * onSetOrientation.
   */
  public final float[] orientation;
  public final float[] orientationAngles;
  public final float[] tiltAngles;
  /**
   * Reused frame of accelerometer axes in g, with slots 3–5 set to 1000, sent to accelChannel.
   */
  public final float[] accelValues;
  /**
   * Reused frame for gyroscope readings (types 4 and 16), sent to gyroChannel.
   */
  public final float[] gyroUncalibrated;
  /**
   * Reused frame for magnetic readings (types 2 and 14), sent to magnetChannel.
   */
  public final float[] gyroCalibrated;
  public final SensorController owner;
  /**
   * Wall-clock time of the previous orientation report; the gap is sent as the report's second
   * argument.
   */
  public long lastUpdateMillis;
  /**
   * Elapsed-realtime of the last orientation report; 0 until the first one.
   */
  public long lastEventTime;
  /**
   * Latest magnetic and accelerometer readings; types 1 and 2 replace them with the incoming array
   * itself.
   */
  public float[] magnet;
  public float[] accel;

  public SensorEventHandler(SensorController owner) {
    this.owner = owner;
    this.orientation = new float[]{0.0F, 0.0F, 0.0F};
    this.lastEventTime = 0L;
    this.accel = new float[3];
    this.magnet = new float[3];
    this.orientationAngles = new float[3];
    this.tiltAngles = new float[3];
    this.accelValues = new float[6];
    this.gyroUncalibrated = new float[6];
    this.gyroCalibrated = new float[6];
    this.lastUpdateMillis = System.currentTimeMillis();
  }

  @Override
  public final void onReadingUpdate(int type, long timestamp, float[] values) {
    try {
      r0_2.f.getClass();
      long now = SystemClock.elapsedRealtime();
      if (this.owner.mode != 0) {
        this.updateHeading(type, now, values);
      }

      if (this.owner.mode == 2) {
        this.updateOrientation(type, timestamp, values, now);
      }

      // Types 7 and 13 both report temperature from values[0], stamped with elapsed realtime
      // rather than the event timestamp.
      if (type == 7 || type == 13) {
        r_2 listener = this.owner.sensorListener;
        if (listener != null) {
          listener.onSetTemperature(now, -1, values[0]);
        }
      }

      if (type == 6) {
        r_2 listener = this.owner.sensorListener;
        if (listener != null) {
          listener.onSetPressure(now, -1, values[0]);
        }
      }
    } catch (Exception e) {
    }

  }

  public final void updateHeading(int type, long time, float[] values) {
    SensorController controller = this.owner;
    // Any reading type, even gyroscope or pressure, can trigger a heading computation from the
    // stored arrays once 100 ms have passed.
    if (!controller.hasOrientationSensor) {
      if (type == 1) {
        this.accel = values;
      } else if (type == 2) {
        this.magnet = values;
      } else if (type == 14) {
        float[] field = this.magnet;
        if (field != null && field.length >= 3 && values != null) {
          // Type 14 subtracts the bias estimates in values[3..5] in place; e.g. raw 40 with bias 5
          // stores 35.
          field[0] = values[0] - values[3];
          field[1] = values[1] - values[4];
          field[2] = values[2] - values[5];
        }
      }

      long last = controller.lastSensorTime;
      // heading updates are throttled to one per 100 ms
      if (last == 0L || time - last >= 100L) {
        try {
          SensorSource hub = r0_2.d.d();
          float[] accelReading = this.accel;
          float[] magnetReading = this.magnet;
          hub.getClass();
          float azimuth = MapHolder.INSTANCE.getAzimuth(accelReading, magnetReading);
          this.orientationAngles[0] = (float) Math.toDegrees(azimuth);
          float[] angles = this.orientationAngles;
          float heading = angles[0];
          // Wraps heading into 0–360: e.g. −30° becomes 330°, and anything above 360 is pinned to
          // 360.
          if (heading < 0.0F) {
            angles[0] = heading + 360.0F;
          } else if (heading > 360.0F) {
            angles[0] = 360.0F;
          }

          float[] tilt = this.tiltAngles;
          float pitch = tilt[1];
          // Folds the angle by the sign of accelerometer z; e.g. 0.5 rad with z positive becomes
          // π−0.5, and the next step reports degrees(π−(π−0.5)) ≈ 28.6, clamped to ±180.
          if (pitch > 0.0F) {
            if (this.accel[2] > 0.0F) {
              tilt[1] = (float) (3.141592653589793 - pitch);
            }
          } else if (this.accel[2] > 0.0F) {
            tilt[1] = (float) (-3.141592653589793 - pitch);
          }

          pitch = tilt[1];
          angles[1] = (float) Math.toDegrees((pitch > 0.0F ? 3.141592653589793 : -3.141592653589793) - pitch);
          float tiltDegrees = angles[1];
          if (tiltDegrees < -180.0F) {
            angles[1] = -180.0F;
          } else if (tiltDegrees > 180.0F) {
            angles[1] = 180.0F;
          }

          // Roll beyond ±90 is mirrored, e.g. 120 becomes 60 and −120 becomes −60, and the result
          // is then clamped to ±90.
          angles[2] = -(float) Math.toDegrees(this.tiltAngles[2]);
          float roll = angles[2];
          if (roll > 90.0F) {
            angles[2] = 180.0F - roll;
          } else if (roll < -90.0F) {
            angles[2] = -180.0F - roll;
          }

          roll = angles[2];
          if (roll < -90.0F) {
            angles[2] = -90.0F;
          } else if (roll > 90.0F) {
            angles[2] = 90.0F;
          }
        } catch (Exception e) {
        }

        // Runs even if the computation threw, so the previous angles are reported and the throttle
        // clock still advances.
        float heading = this.orientationAngles[0];
        this.orientation[0] = this.orientationAngles[1];
        this.orientation[1] = this.orientationAngles[2];
        this.orientation[2] = heading;
        r_2 listener = this.owner.sensorListener;
        if (listener != null) {
          listener.onSetHeading(time, 100, heading);
        }

        this.owner.lastSensorTime = time;
      }
    } else if (type == 3) {
      long last = controller.lastSensorTime;
      if (last == 0L || time - last >= 100L) {
        float heading = values[0];
        r_2 listener = controller.sensorListener;
        if (listener != null) {
          listener.onSetHeading(time, 100, heading);
        }

        this.owner.lastSensorTime = time;
        float[] target = this.orientation;
        target[0] = values[1];
        target[1] = values[2];
        target[2] = heading;
      }
    }

  }

  public final void updateOrientation(int type, long timestamp, float[] values, long now) {
    // Type 16 frames shorter than six values are dropped whole.
    if (type != 16 || values.length >= 6) {
      boolean allZero;
      // all-zero readings are skipped, except for gyroscope data
      if (type != 4 && type != 16) {
        allZero = values[0] == 0.0F && values[1] == 0.0F && values[2] == 0.0F;
        if (allZero) {
          return;
        }
      }

      SensorController controller = this.owner;
      // Types 14 and 16 put bias-corrected axes in slots 0–2 and the raw axes in slots 3–5 (e.g.
      // raw 10 with bias 2 gives 8 and 10); types 2 and 4 put 1000 in slots 3–5; other types send
      // no frame.
      if (type != 1) {
        float[] buffer;
        if (type != 2) {
          if (type != 4) {
            if (type == 14) {
              this.gyroCalibrated[0] = values[0] - values[3];
              this.gyroCalibrated[1] = values[1] - values[4];
              this.gyroCalibrated[2] = values[2] - values[5];
              buffer = this.gyroCalibrated;
              buffer[3] = values[0];
              buffer[4] = values[1];
              buffer[5] = values[2];
              controller.magnetChannel.onSample(timestamp, buffer);
            } else if (type == 16) {
              this.gyroUncalibrated[0] = values[0] - values[3];
              this.gyroUncalibrated[1] = values[1] - values[4];
              this.gyroUncalibrated[2] = values[2] - values[5];
              buffer = this.gyroUncalibrated;
              buffer[3] = values[0];
              buffer[4] = values[1];
              buffer[5] = values[2];
              controller.gyroChannel.onSample(timestamp, buffer);
            }
          } else {
            this.gyroUncalibrated[0] = values[0];
            this.gyroUncalibrated[1] = values[1];
            this.gyroUncalibrated[2] = values[2];
            buffer = this.gyroUncalibrated;
            buffer[3] = 1000.0F;
            buffer[4] = 1000.0F;
            buffer[5] = 1000.0F;
            controller.gyroChannel.onSample(timestamp, buffer);
          }
        } else {
          this.gyroCalibrated[0] = values[0];
          this.gyroCalibrated[1] = values[1];
          this.gyroCalibrated[2] = values[2];
          buffer = this.gyroCalibrated;
          buffer[3] = 1000.0F;
          buffer[4] = 1000.0F;
          buffer[5] = 1000.0F;
          controller.magnetChannel.onSample(timestamp, buffer);
        }
      } else {
        // accelerometer values are converted to units of g
        this.accelValues[0] = values[0] / 9.80665F;
        // E.g. a reading of 19.6133 m/s² becomes 2.0.
        this.accelValues[1] = values[1] / 9.80665F;
        this.accelValues[2] = values[2] / 9.80665F;
        float[] buffer = this.accelValues;
        buffer[3] = 1000.0F;
        buffer[4] = 1000.0F;
        buffer[5] = 1000.0F;
        controller.accelChannel.onSample(timestamp, buffer);
      }

      // Orientation reports are throttled to one per 37 ms of elapsed realtime, whichever type
      // arrived; the elapsed argument is wall-clock ms since the previous report, e.g. 40 after a
      // 40 ms gap.
      if (this.lastEventTime == 0L || now - this.lastEventTime >= 37L) {
        this.lastEventTime = now;
        int elapsed = (int) (System.currentTimeMillis() - this.lastUpdateMillis);
        this.lastUpdateMillis = System.currentTimeMillis();
        r_2 listener = controller.sensorListener;
        if (listener != null) {
          listener.onSetOrientation(now, elapsed, this.orientation[0], this.orientation[1], this.orientation[2]);
        }
      }
    }

  }
}

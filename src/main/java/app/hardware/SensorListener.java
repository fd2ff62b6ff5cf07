/*
 * Forwards each sensor reading to an AppUtils callback as the sensor type, the event timestamp and
 * the value array. Readings with no callback, no event or no sensor are dropped, and accuracy
 * changes are not forwarded.
 */
package app.hardware;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.device.AppUtils;

public final class SensorListener implements SensorEventListener {
    public AppUtils callback;

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        AppUtils localListener = this.callback;
        if (localListener != null && sensor != null) {
            sensor.getType();
        }
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent event) {
        AppUtils localListener = this.callback;
        // All three checks are needed because the sensor's type is read from the event before
        // forwarding.
        if (localListener != null && event != null && event.sensor != null) {
            localListener.onReadingUpdate(event.sensor.getType(), event.timestamp, event.values);
        }
    }
}

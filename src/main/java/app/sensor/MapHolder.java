/*
 * Exposes SensorSource as one shared INSTANCE that forwards listener start and stop, sensor info
 * lookup by index and azimuth calculation to a SensorProvider built on first use. createInstance
 * gives the provider an empty listener map before returning it.
 */
package app.sensor;

import app.device.AppUtils;
import app.engine.TaggedHolder;
import app.hardware.SensorProvider;

import sensordata.SensorData;

import sensorsource.SensorSource;

import java.util.HashMap;

public final class MapHolder extends LazySingleton implements SensorSource {
    public static final MapHolder INSTANCE = new MapHolder();

    @Override public final void stopSensorListener(AppUtils buffer, int count) {
        ((SensorSource) getInstance()).stopSensorListener(buffer, count);
    }
    /**
     * Stopping before any start still builds the provider, because getInstance creates it on any
     * first call.
     */
    @Override public final void stopListening(AppUtils buffer) {
        ((SensorSource) getInstance()).stopListening(buffer);
    }
    @Override public final SensorData getSensorInfo(int index) {
        return ((SensorSource) getInstance()).getSensorInfo(index);
    }

    @Override public final Object createInstance() {
        SensorProvider provider = new SensorProvider();
        provider.listeners = new HashMap<>();
        new HashMap<>();
        return provider;
    }

    /**
     * Both arrays are passed through unchanged; the provider computes the azimuth.
     */
    @Override public final float getAzimuth(float[] coords, float[] coords2) {
        return ((SensorSource) getInstance()).getAzimuth(coords, coords2);
    }
    @Override public final boolean startListening(AppUtils buffer, int action, int flags, TaggedHolder holder) {
        return ((SensorSource) getInstance()).startListening(buffer, action, flags, holder);
    }
}

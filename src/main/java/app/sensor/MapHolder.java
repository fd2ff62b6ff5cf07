package app.sensor;

import app.device.AppUtils;
import app.engine.TaggedHolder;
import app.hardware.SensorProvider;

import app.sensordata.SensorData;

import app.maps.SensorSource;

import java.util.HashMap;

/**
 * Lazily builds one SensorProvider and forwards SensorSource calls to it. createInstance must
 * return a SensorSource.
 */
public final class MapHolder extends LazySingleton implements SensorSource {
    public static final MapHolder INSTANCE = new MapHolder();

    @Override public final void onMapUpdate(AppUtils buffer, int count) {
        ((SensorSource) getInstance()).onMapUpdate(buffer, count);
    }
    @Override public final void onMapRemove(AppUtils buffer) {
        ((SensorSource) getInstance()).onMapRemove(buffer);
    }
    @Override public final SensorData getMapItem(int index) {
        return ((SensorSource) getInstance()).getMapItem(index);
    }

    @Override public final Object createInstance() {
        SensorProvider provider = new SensorProvider();
        // A plain HashMap is not thread-safe, so concurrent listener updates need outside locking.
        provider.listeners = new HashMap<>();
        new HashMap<>();
        return provider;
    }

    @Override public final float computeMapDistance(float[] coords, float[] coords2) {
        return ((SensorSource) getInstance()).computeMapDistance(coords, coords2);
    }
    @Override public final boolean onMapTouch(AppUtils buffer, int action, int flags, TaggedHolder holder) {
        return ((SensorSource) getInstance()).onMapTouch(buffer, action, flags, holder);
    }
}

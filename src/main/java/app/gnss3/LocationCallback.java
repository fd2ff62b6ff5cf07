/*
 * Callbacks an owner receives from location handling: stop, enable, reset, fixes with their origin
 * flag, looper events, location changes and network fixes.
 */
package app.gnss3;

import com.amap.location.support.bean.location.AmapLocation;

import app.media.worker.LooperHolder;

public interface LocationCallback {
    void onStop();

    void setEnabled(boolean enabled);

    void onReset();

    void onLocation(AmapLocation amapLocation, boolean fromProvider);

    void onEvent(LooperHolder looperHolder);

    void onLocationChanged(AmapLocation amapLocation);

    void onNetworkLocation(AmapLocation amapLocation);
}

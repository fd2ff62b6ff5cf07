// Stand-in for a piece of the closed AMap location SDK (GnssProvider's system callbacks), which no registry here serves.
package app.hardware;

import android.location.GnssMeasurementsEvent;

import app.location2.GnssListener;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.ArrayList;

/**
 * Hands each epoch of raw GNSS measurements (kept in the engine's satellite cache too), and the
 * status of their delivery, to the provider's listener.
 */
public final class MeasurementsCallback extends GnssMeasurementsEvent.Callback {
    public final GnssProvider provider;

    public MeasurementsCallback(GnssProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        ArrayList measurements = new ArrayList<>(event.getMeasurements());
        AmapGnssClock clock = new AmapGnssClock(event.getClock());
        if (r0_2.d != null) {
            r0_2.d.getSatelliteCache().measurements.update(measurements, clock);
        }
        GnssListener listener = provider.measurementsCallback;
        if (listener != null) {
            listener.onClockChanged(measurements, clock);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        GnssListener listener = provider.measurementsCallback;
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }
}

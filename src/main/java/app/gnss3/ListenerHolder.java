/*
 * Pairs one raw GNSS observer with the looper of an IodDiscerner so it can be added to and removed
 * from the location service. The constructor picks the observer from kind, and register and
 * unregister switch on the same kind to call the matching service method.
 */
package app.gnss3;

import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.r0_2;


/**
 * Owns the GNSS raw feed observers used by IoD discerning.
 */
public final class ListenerHolder {
    public AmapLocation lastLocation;
    public long lastTime;
    public long lastReportTime;
    public final Object listener;
    public boolean registered;
    public final int kind;
    public final IodDiscerner owner;

    public ListenerHolder(IodDiscerner owner, int kind) {
        this.kind = kind;
        // kind 1 builds a satellite collector and every other value a clock collector; both use
        // the no-argument constructors, so they ignore the callbacks they receive.
        switch (kind) {
            case KIND_SATELLITE:
                this.owner = owner;
                listener = new SatelliteSignalCollector();
                break;
            default:
                this.owner = owner;
                listener = new GnssSignalCollector();
                break;
        }
    }

    static final int KIND_CLOCK = 0;
    static final int KIND_SATELLITE = 1;

    public void register() {
        switch (kind) {
            case KIND_CLOCK:
                // The owner's callback supplies the looper on which updates are delivered.
                r0_2.d.getLocationService().requestGnssMeasurementUpdates((GnssSignalCollector) listener, owner.callback);
                break;
            default:
                r0_2.d.getLocationService().addSatelliteListener((SatelliteSignalCollector) listener, owner.callback);
                break;
        }
    }

    public void unregister() {
        switch (kind) {
            case KIND_CLOCK:
                // Removal uses the same listener instance that register passed in.
                r0_2.d.getLocationService().removeGnssMeasurementUpdates((GnssSignalCollector) listener);
                break;
            default:
                r0_2.d.getLocationService().removeSatelliteListener((SatelliteSignalCollector) listener);
                break;
        }
    }
}

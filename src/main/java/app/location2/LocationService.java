// Stand-in for a piece of the closed AMap location SDK (its system GNSS service interface), which no registry here serves.
package app.location2;

import app.media.worker.LooperHolder;
import app.observe.SubscriptionTracker;

/**
 * The system GNSS as the engine's services see it: GPS and passive fix requests, GNSS status,
 * raw measurements, NMEA and navigation messages. Each call answers whether it took effect (see
 * app.hardware.GnssProvider for what each one does).
 */
public interface LocationService {
    boolean addLocationListener(AbstractLocationListener listener, LooperHolder looperHolder);

    boolean removeLocationListener(AbstractLocationListener listener);

    boolean requestPassiveUpdates(AbstractLocationListener listener, LooperHolder looperHolder);

    boolean removePassiveUpdates(AbstractLocationListener listener);

    boolean addSatelliteListener(SatelliteListener listener, LooperHolder looperHolder);

    boolean removeSatelliteListener(SatelliteListener listener);

    boolean requestGnssMeasurementUpdates(GnssListener listener, LooperHolder looperHolder);

    boolean removeGnssMeasurementUpdates(GnssListener listener);

    boolean requestNmeaUpdates(NmeaListener listener, LooperHolder looperHolder);

    boolean removeNmeaUpdates(NmeaListener listener);

    boolean requestNavigationMessageUpdates(SubscriptionTracker tracker, LooperHolder looperHolder);

    boolean removeNavigationMessageUpdates(SubscriptionTracker tracker);

    boolean isAvailable();

    /** Whether GPS fixes are requested. */
    boolean isRequesting();

    void stopAll();

    void release();
}

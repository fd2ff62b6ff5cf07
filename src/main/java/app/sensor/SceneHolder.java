/*
 * Exposes LocationService as one shared INSTANCE that forwards location, passive, satellite, NMEA,
 * GNSS measurement and navigation message calls, plus stop and release, to a GnssProvider built on
 * first use. createInstance wires the provider's listeners and callbacks and gives it a Handler on
 * a holder's looper or the main looper. It posts at most one MaintenanceTask chosen by platform
 * probes. Then it loads a threshold, a filter pattern and the debug flag from CloudConfig. Add and
 * remove calls for one listener reach the same provider, so a subscription made through INSTANCE
 * can be undone through it.
 */
package app.sensor;

import android.os.Handler;
import android.os.Looper;

import app.executor.StringUtils;
import app.hardware.GnssProvider;
import app.hardware.GpsLocationListener;
import app.hardware.MeasurementsCallback;
import app.hardware.NavigationCallback;
import app.hardware.NmeaCallback;
import app.location.LocationListenerAdapter;
import app.location2.AbstractLocationListener;
import app.location2.GnssListener;
import app.location2.LocationService;
import app.location2.NmeaListener;
import app.location2.SatelliteListener;
import app.media.worker.LooperHolder;
import app.observe.SubscriptionTracker;
import app.storage.MaintenanceTask;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import exitreason.GnssStatusCallback;

import probe.HuaweiGnssProbe;
import probe.MiuiGnssProbe;
import probe.SdkGnssProbe;
import probe.SdkGnssProbeR;

import config.CloudConfig;

public final class SceneHolder extends LazySingleton implements LocationService {
    public static final SceneHolder INSTANCE = new SceneHolder();

    @Override public final boolean removeNavigationMessageUpdates(SubscriptionTracker subscriptionTracker) {
        return ((LocationService) getInstance()).removeNavigationMessageUpdates(subscriptionTracker);
    }

    @Override public final boolean addSatelliteListener(SatelliteListener satelliteListener,
                                                  LooperHolder looperHolder) {
        return ((LocationService) getInstance()).addSatelliteListener(satelliteListener, looperHolder);
    }

    @Override public final void stopAll() {
        ((LocationService) getInstance()).stopAll();
    }

    @Override public final boolean addLocationListener(AbstractLocationListener locationListener,
                                                 LooperHolder looperHolder) {
        return ((LocationService) getInstance()).addLocationListener(locationListener, looperHolder);
    }

    @Override public final boolean removeGnssMeasurementUpdates(GnssListener gnssListener) {
        return ((LocationService) getInstance()).removeGnssMeasurementUpdates(gnssListener);
    }

    @Override public final boolean removeLocationListener(AbstractLocationListener locationListener) {
        return ((LocationService) getInstance()).removeLocationListener(locationListener);
    }

    @Override public final boolean removeNmeaUpdates(NmeaListener nmeaListener) {
        return ((LocationService) getInstance()).removeNmeaUpdates(nmeaListener);
    }

    @Override public final boolean isAvailable() {
        return ((LocationService) getInstance()).isAvailable();
    }
    @Override public final boolean isRequesting() {
        return ((LocationService) getInstance()).isRequesting();
    }
    @Override public final void release() {
        ((LocationService) getInstance()).release();
    }
    @Override public final boolean requestNavigationMessageUpdates(SubscriptionTracker subscriptionTracker, LooperHolder looperHolder) {
        return ((LocationService) getInstance()).requestNavigationMessageUpdates(subscriptionTracker, looperHolder);
    }

    @Override public final Object createInstance() {
        GnssProvider provider = new GnssProvider();
        provider.debugEnabled = true;
        provider.gpsListener = new GpsLocationListener(provider);
        provider.passiveListener = new LocationListenerAdapter(provider, 1);
        LooperHolder looperHolder = r0_2.j;
        Looper looper = looperHolder != null ? looperHolder.looper : null;
        // Falls back to the main looper both when there is no holder and when the holder's looper
        // is null, so the Handler never gets a null looper.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        provider.handler = new Handler(looper);
        // The branches are tested in order and only the first match posts. For example, on an S
        // platform with SdkGnssProbe ready, task 7 is posted and the R, Q and MIUI probes are
        // never checked. Only the last branch has no platform check, and if none match, nothing is
        // posted.
        if (StringUtils.isPlatformS() && SdkGnssProbe.isReady()) {
            // post queues the task on the handler's looper, so it runs after createInstance
            // returns, not inline.
            provider.handler.post(new MaintenanceTask(7));
        } else if (StringUtils.isPlatformR() && SdkGnssProbeR.isReady()) {
            provider.handler.post(new MaintenanceTask(12));
        } else if (StringUtils.isPlatformQ() && HuaweiGnssProbe.isReady()) {
            provider.handler.post(new MaintenanceTask(5));
        } else if (MiuiGnssProbe.isReady() && MiuiGnssProbe.isSupported()) {
            provider.handler.post(new MaintenanceTask(6));
        }
        // These callbacks are created after the handler exists and all hold the same provider, so
        // each forwards its events to that one object.
        provider.statusCallback = new GnssStatusCallback(provider);
        provider.nmeaListener = new NmeaCallback(provider);
        provider.measurementsListener = new MeasurementsCallback(provider);
        provider.navigationListener = new NavigationCallback(provider);
        CloudConfig config = CloudConfig.store;
        // getLong and getInt take the default first and the key second, unlike
        // getString. The threshold's current value serves as the default.
        provider.firstRecThreshold = config.getLong(provider.firstRecThreshold, "timeAlign");
        provider.filterPattern = config.getString("sysrecscene", "");
        boolean debug = config.getInt(1, "locExtras") == 1;
        // locExtras defaults to 1, so debugging stays on when the key is missing; any other stored
        // value turns it off and replaces the true set at the start of createInstance.
        provider.debugEnabled = debug;
        return provider;
    }

    @Override public final boolean removePassiveUpdates(AbstractLocationListener locationListener) {
        return ((LocationService) getInstance()).removePassiveUpdates(locationListener);
    }

    @Override public final boolean requestPassiveUpdates(AbstractLocationListener locationListener,
                                                    LooperHolder looperHolder) {
        return ((LocationService) getInstance()).requestPassiveUpdates(locationListener, looperHolder);
    }

    @Override public final boolean requestNmeaUpdates(NmeaListener nmeaListener, LooperHolder looperHolder) {
        return ((LocationService) getInstance()).requestNmeaUpdates(nmeaListener, looperHolder);
    }

    @Override public final boolean removeSatelliteListener(SatelliteListener satelliteListener) {
        return ((LocationService) getInstance()).removeSatelliteListener(satelliteListener);
    }

    @Override public final boolean requestGnssMeasurementUpdates(GnssListener gnssListener, LooperHolder looperHolder) {
        return ((LocationService) getInstance()).requestGnssMeasurementUpdates(gnssListener, looperHolder);
    }
}

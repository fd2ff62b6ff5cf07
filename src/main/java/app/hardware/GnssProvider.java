/*
 * Bridges the system LocationManager to the app's listener interfaces. Each request method checks
 * location permission, stores the caller's listener in a field and registers one of the provider's
 * own system-facing listeners (gpsListener, passiveListener, measurementsListener, nmeaListener,
 * navigationListener, statusCallback). Each remove method unregisters that listener rather than
 * its argument. GpsLocationListener reads locationCallback, filterPattern and firstRecThreshold
 * from this object and calls buildAmapLocation to turn each system fix into an AmapLocation before
 * delivery. release removes and then re-adds GPS and measurement updates, with
 * measurementsRegistered carrying the measurement state across the removal.
 */
package app.hardware;

import android.location.GnssMeasurementRequest;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.executor.StringUtils;
import app.location.LocationListenerAdapter;
import app.location2.AbstractLocationListener;
import app.location2.GnssListener;
import app.location2.LocationService;
import app.location2.NmeaListener;
import app.location2.SatelliteListener;
import app.media.worker.LooperHolder;
import app.storage.MaintenanceTask;
import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import exitreason.GnssStatusCallback;
import config.CloudConfig;
import logging.Logger;
import app.observe.SubscriptionTracker;
import probe.HuaweiGnssProbe;
import probe.MiuiGnssProbe;
import probe.SdkGnssProbe;
import probe.SdkGnssProbeR;
import app.system.SystemServices;
import app.galretec.util.ApsLocator;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Wraps the system LocationManager for GPS, passive, GNSS status, measurement, NMEA and
 * navigation-message updates.
 */
public final class GnssProvider implements LocationService {
    /**
     * Handler passed for NMEA, navigation-message and non-full-tracking measurement registrations,
     * and the target of the task posted by stopAll, so it must be set before any of those calls.
     */
    public Handler handler;
    /**
     * Age limit in whole seconds for rewriting a fix's elapsed-realtime stamp in
     * buildAmapLocation. A value of 0, or any negative value other than -1, disables the rewrite;
     * -1 applies it to every fix.
     */
    public long firstRecThreshold;
    /**
     * Controls per-fix logging in GpsLocationListener. Blank gives throttled logcat lines, "#"
     * gives an upload-log record for every fix, and any other value gives a record only when it
     * contains "#<mode>#".
     */
    public String filterPattern;
    /**
     * When true, buildAmapLocation stores the names of the fix's extras keys.
     */
    public boolean debugEnabled;
    /**
     * The caller's GPS listener. While it is non-null, isRequesting reports true and
     * GpsLocationListener delivers converted fixes to it.
     */
    public AbstractLocationListener locationCallback;
    public AbstractLocationListener passiveCallback;
    public LocationListenerAdapter passiveListener;
    public GnssListener measurementsCallback;
    public GnssStatusCallback statusCallback;
    public SatelliteListener satelliteCallback;
    public NmeaListener nmeaCallback;
    public SubscriptionTracker navigationCallback;
    /**
     * These are the listeners actually registered with LocationManager and forwarding into this
     * provider; the caller-facing fields above only record whom to notify.
     */
    public GpsLocationListener gpsListener;
    public MeasurementsCallback measurementsListener;
    public NmeaCallback nmeaListener;
    public NavigationCallback navigationListener;
    /**
     * Set when a measurement registration is attempted and cleared by
     * removeGnssMeasurementUpdates; release reads it to decide whether measurements must be
     * re-registered.
     */
    public boolean measurementsRegistered;

    /**
     * Clears the flag first, then unregisters measurementsListener; the argument is unused. The
     * result is true in every case, including when nothing was registered or the call threw.
     */
    @Override // app.location2.LocationService
    public final boolean removeGnssMeasurementUpdates(GnssListener gnssListener) {
        this.measurementsRegistered = false;
        if (this.measurementsListener != null) {
            try {
                SystemServices.getLocationManager().unregisterGnssMeasurementsCallback(this.measurementsListener);
                Logger.info("sysgnssprd", "remove rgm");
                return true;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return true;
            }
        }
        return true;
    }

    @Override // app.location2.LocationService
    public final boolean addLocationListener(final AbstractLocationListener listener, LooperHolder looperHolder) {
        // Either fine or coarse permission is enough for GPS updates; with neither, nothing is
        // stored and false is returned.
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION") && !SystemServices.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            Logger.warn("sysgnssprd", "requestGnssUpdates: no loc permission");
        } else {
            // Stored before registering, so a registration that throws still leaves the callback
            // set and isRequesting true.
            this.locationCallback = listener;
            try {
                // Minimum time and distance come from the listener. Callbacks run on the holder's
                // looper when one is given, otherwise on the main looper.
                SystemServices.getLocationManager().requestLocationUpdates("gps", listener.getMinTime(), (float) listener.getMinDistance(), this.gpsListener, looperHolder != null && looperHolder.looper != null ? looperHolder.looper : Looper.getMainLooper());
                ApsLocator.forwardToUploadLog(110143, ("system gps request:" + listener.getMinTime() + "," + listener.getMinDistance()).getBytes());
                return true;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "system gps request error");
                return false;
            }
        }
        return false;
    }

    @Override // app.location2.LocationService
    public final boolean removeNmeaUpdates(NmeaListener nmeaListener) {
        NmeaCallback cursorPhase = this.nmeaListener;
        if (cursorPhase != null) {
            try {
                SystemServices.getLocationManager().removeNmeaListener(cursorPhase);
                return true;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return true;
            }
        }
        return true;
    }

    @Override // app.location2.LocationService
    public final boolean addSatelliteListener(SatelliteListener satelliteListener, LooperHolder looperHolder) {
        // Satellite status needs fine permission; coarse alone is refused.
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("sysgnssprd", "registerSatelliteStatusCallback: no loc permission");
            return false;
        }
        this.satelliteCallback = satelliteListener;
        try {
            // The callback runs on a new Handler over r0_2.j's looper when set, else the main
            // looper; the looperHolder argument is unused. The result is false when statusCallback
            // is null or registration throws.
            if (this.statusCallback != null) {
                return SystemServices.getLocationManager().registerGnssStatusCallback(this.statusCallback, new Handler(r0_2.j != null && r0_2.j.looper != null ? r0_2.j.looper : Looper.getMainLooper()));
            }
            return false;
        } catch (Exception e) {
            Logger.error(e, "sysgnssprd", "");
            return false;
        }
    }

    @Override // app.location2.LocationService
    public final boolean removePassiveUpdates(AbstractLocationListener listener) {
        try {
            // Removes passiveListener whatever listener is passed; a throwing removal returns
            // false.
            SystemServices.getLocationManager().removeUpdates(this.passiveListener);
            ApsLocator.forwardToUploadLog(110144, "2".getBytes());
            return true;
        } catch (Exception e) {
            Logger.error(e, "sysgnssprd", "");
            return false;
        }
    }

    @Override // app.location2.LocationService
    public final boolean isRequesting() {
        return this.locationCallback != null;
    }

    @Override // app.location2.LocationService
    public final boolean isAvailable() {
        try {
            // Any exception from the lookup is reported as unavailable.
            return SystemServices.getLocationManager().isProviderEnabled("gps");
        } catch (Exception e) {
            return false;
        }
    }

    @Override // app.location2.LocationService
    public final boolean requestNavigationMessageUpdates(SubscriptionTracker notificationRegistry, LooperHolder looperHolder) {
        NavigationCallback cursorReason = this.navigationListener;
        // Fine permission is required, and the caller's tracker is stored even when
        // navigationListener is null, in which case false is returned.
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("sysgnssprd", "registerGnssNavigationMessageCallback: no loc permission");
            return false;
        }
        this.navigationCallback = notificationRegistry;
        if (cursorReason != null) {
            try {
                // Registers on this.handler; the looperHolder argument is unused.
                return SystemServices.getLocationManager().registerGnssNavigationMessageCallback(cursorReason, this.handler);
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return false;
            }
        }
        return false;
    }

    @Override // app.location2.LocationService
    public final boolean removeNavigationMessageUpdates(SubscriptionTracker notificationRegistry) {
        NavigationCallback cursorReason = this.navigationListener;
        // Returns true whether or not a listener existed or unregistration threw.
        if (cursorReason != null) {
            try {
                SystemServices.getLocationManager().unregisterGnssNavigationMessageCallback(cursorReason);
                return true;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return true;
            }
        }
        return true;
    }

    @Override // app.location2.LocationService
    public final boolean removeLocationListener(AbstractLocationListener listener) {
        try {
            // The callback is cleared only after removeUpdates returns, so a throwing removal
            // keeps isRequesting true and returns false. The argument feeds only the log line.
            SystemServices.getLocationManager().removeUpdates(this.gpsListener);
            this.locationCallback = null;
            ApsLocator.forwardToUploadLog(110143, ("system gps remove:" + listener.getMinTime() + "," + listener.getMinDistance()).getBytes());
            return true;
        } catch (Exception e) {
            Logger.error(e, "sysgnssprd", "system gps remove error");
            return false;
        }
    }

    @Override // app.location2.LocationService
    public final boolean removeSatelliteListener(SatelliteListener satelliteListener) {
        // Unregisters statusCallback and returns true in every case.
        if (this.statusCallback != null) {
            try {
                SystemServices.getLocationManager().unregisterGnssStatusCallback(this.statusCallback);
                return true;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return true;
            }
        }
        return true;
    }

    /**
     * Converts a system fix into an AmapLocation tagged with the GPS provider. It copies position,
     * times, motion and accuracy values, then adjusts the timestamp, accuracy, source type and
     * mock flag. Any Throwable is logged and the partly filled object is returned, so callers get
     * a non-null result.
     */
    public static AmapLocation buildAmapLocation(GnssProvider self, Location location) {
        AmapLocation loc = new AmapLocation(LocationManager.GPS_PROVIDER, 0, -999);
        try {
            loc.f = location.getLatitude();
            loc.g = location.getLongitude();
            loc.d = location.getTime();
            loc.e = location.getElapsedRealtimeNanos();

            // Age is |now − fix elapsed ms| / 1000, using integer division. Example: with
            // threshold 5, now at 100000 ms and the fix at 94000 ms, the age is 6 s ≥ 5, so the
            // stamp becomes 100000 × 1000000 ns. With -1 the test always passes; with 0 it is
            // skipped.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Replace the fix's timestamp with the current time when it lags by at least the threshold (in seconds)
            if ((self.firstRecThreshold > 0 || self.firstRecThreshold == -1) && Math.abs(elapsedRealtime - (location.getElapsedRealtimeNanos() / 1000000)) / 1000 >= self.firstRecThreshold) {
                loc.e = elapsedRealtime * 1000000;
            }
            // The receive time is stored as an extra whether or not the stamp was rewritten.
            loc.i("gnss_first_rec_time", elapsedRealtime);
            loc.h = location.getAltitude();
            loc.k = location.getAccuracy();
            // On the S-platform path, when the probe reports approximate location, the fix's
            // accuracy is replaced by the probe's accuracy value.
            if (StringUtils.isPlatformS() && SdkGnssProbe.isReady() && SdkGnssProbe.approximate) {
                loc.k = !SdkGnssProbe.isReady()
                        ? 10000 : (float) SdkGnssProbe.accuracy;
            }
            // On the R-platform path in approximate mode, accuracy comes from the "flAcc" string
            // extra. Missing extras, a missing key (parseFloat throws on null) or an unparsable
            // value all give 2000.
            if (StringUtils.isPlatformR() && SdkGnssProbeR.isReady() && SdkGnssProbeR.approximate) {
                float acc;
                BaseBundle extras = location.getExtras();
                if (extras != null) {
                    try {
                        String accStr = extras.getString("flAcc");
                        acc = Float.parseFloat(accStr);
                    } catch (Exception e) {
                        acc = 2000F;
                    }
                } else {
                    acc = 2000F;
                }
                loc.k = acc;
            }
            loc.j = location.getBearing();
            loc.i = location.getSpeed();
            loc.n = location.getBearingAccuracyDegrees();
            loc.m = location.getSpeedAccuracyMetersPerSecond();
            loc.l = location.getVerticalAccuracyMeters();
            BaseBundle extra = location.getExtras();
            if (extra != null) {
                try {
                    // The count defaults to 0 and is narrowed to a byte, so counts above 127 wrap
                    // negative.
                    int count = extra.getInt("satellites", 0);
                    loc.i("satelliteCount", (byte) count);
                    // On Q or P platforms the "SourceType" extra (default -1) picks a source-type
                    // code. Exactly 128 gives 768; bit 2 set with bit 1 clear gives 770, for
                    // example 2 or 6; values such as 3 or the default -1 leave it unchanged.
                    if (StringUtils.isPlatformQ() || StringUtils.isPlatformP()) {
                        int sourceType = extra.getInt("SourceType", -1);
                        if (sourceType == 128) {
                            loc.c = 768;
                        } else if ((sourceType & 2) == 2 && (sourceType & 1) != 1) {
                            loc.c = 770;
                        }
                    }
                    // Each key becomes "oe_<key>#", and the joined string is cut to 1000
                    // characters before storing.
                    if (self.debugEnabled) {
                        StringBuilder sb = new StringBuilder();
                        Set<String> keys = extra.keySet();
                        for (String key : keys) {
                            sb.append("oe_").append(key).append("#");
                        }
                        String extrasKeys = sb.toString();
                        if (!StringUtils.isBlank(extrasKeys)) {
                            if (extrasKeys.length() > 1000) {
                                extrasKeys = extrasKeys.substring(0, 1000);
                            }
                            loc.i("extrasKeys", extrasKeys);
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading extras is logged, and conversion continues with the
                    // mock check.
                    Logger.error(e, "sysgnssprd", "");
                }
            }
            // Mock provider flag, read by reflection
            loc.s = 0;
            try {
                // The Method is looked up once and cached in SystemServices.cachedIsMockMethod.
                // Any lookup or invoke failure is swallowed and leaves the flag at 0.
                Method method = SystemServices.cachedIsMockMethod;
                if (method == null) {
                    Method method2 = Location.class.getMethod("isFromMockProvider");
                    SystemServices.cachedIsMockMethod = method2;
                    method = method2;
                }
                if (method != null) {
                    boolean isMock = ((Boolean) method.invoke(location)).booleanValue();
                    loc.s = isMock ? 1 : 0;
                }
            } catch (Exception e) {
            }
            return loc;
        } catch (Throwable e) {
            Logger.error(e, "sysgnssprd", "");
            return loc;
        }
    }

    @Override // app.location2.LocationService
    public final boolean requestGnssMeasurementUpdates(GnssListener gnssListener, LooperHolder looperHolder) {
        MeasurementsCallback collectionManager = this.measurementsListener;
        // Fine permission is required. The caller's listener is stored even when
        // measurementsListener is null, and in that case false is returned.
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("sysgnssprd", "registerGnssMeasurementsCallback: no loc permission");
            return false;
        }
        this.measurementsCallback = gnssListener;
        String s = "request rgm";
        boolean z = false;
        if (collectionManager != null) {
            try {
                // Full tracking is used only on API 31+ when the cloud flag "gnss_full_tracking"
                // is true. That path registers with an executor from SystemServices instead of the
                // handler, and its log line says "full".
                if (Build.VERSION.SDK_INT >= 31 && CloudConfig.store.getBoolean("gnss_full_tracking", false)) {
                    GnssMeasurementRequest request = new GnssMeasurementRequest.Builder().setFullTracking(true).build();
                    z = SystemServices.getLocationManager().registerGnssMeasurementsCallback(request, SystemServices.getExecutor(), collectionManager);
                    this.measurementsRegistered = true;
                    s = "request rgm full";
                } else {
                    // On this path the flag is set before registering, so it stays set if
                    // registration throws. On the full-tracking path it is set only after the call
                    // returns.
                    this.measurementsRegistered = true;
                    z = SystemServices.getLocationManager().registerGnssMeasurementsCallback(collectionManager, this.handler);
                }
                Logger.info("sysgnssprd", s);
                return z;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                // z is assigned only by a completed registration, so an exception returns false.
                return z;
            }
        }
        return z;
    }

    @Override // app.location2.LocationService
    public final void stopAll() {
        // Chooses a MaintenanceTask code from the first ready probe, checked in the order S, R, Q
        // with Huawei, then MIUI, and posts it to the handler. When no probe is ready, nothing is
        // posted.
        MaintenanceTask task;
        if (StringUtils.isPlatformS() && SdkGnssProbe.isReady()) {
            task = new MaintenanceTask(8);
        } else if (StringUtils.isPlatformR() && SdkGnssProbeR.isReady()) {
            task = new MaintenanceTask(9);
        } else if (StringUtils.isPlatformQ()
                && HuaweiGnssProbe.isReady()) {
            task = new MaintenanceTask(10);
        } else if (MiuiGnssProbe.isReady() && MiuiGnssProbe.isSupported()) {
            task = new MaintenanceTask(11);
        } else {
            return;
        }
        this.handler.post(task);
    }

    @Override // app.location2.LocationService
    public final boolean requestPassiveUpdates(AbstractLocationListener listener, LooperHolder looperHolder) {
        // Like GPS updates, passive updates accept fine or coarse permission.
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION") && !SystemServices.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            Logger.warn("sysgnssprd", "requestPassiveUpdates: no loc permission");
        } else {
            this.passiveCallback = listener;
            try {
                // Registers passiveListener on the "passive" provider, on the holder's looper or
                // else the main looper.
                SystemServices.getLocationManager().requestLocationUpdates("passive", listener.getMinTime(), (float) listener.getMinDistance(), this.passiveListener, looperHolder != null && looperHolder.looper != null ? looperHolder.looper : Looper.getMainLooper());
                ApsLocator.forwardToUploadLog(110144, "1".getBytes());
                return true;
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return false;
            }
        }
        return false;
    }

    @Override // app.location2.LocationService
    public final boolean requestNmeaUpdates(NmeaListener nmeaListener, LooperHolder looperHolder) {
        NmeaCallback cursorPhase = this.nmeaListener;
        // NMEA needs fine permission. The listener is stored before the null check, and
        // registration uses this.handler rather than the looperHolder argument.
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("sysgnssprd", "addNmeaListener: no loc permission");
            return false;
        }
        this.nmeaCallback = nmeaListener;
        if (cursorPhase != null) {
            try {
                return SystemServices.getLocationManager().addNmeaListener(cursorPhase, this.handler);
            } catch (Exception e) {
                Logger.error(e, "sysgnssprd", "");
                return false;
            }
        }
        return false;
    }

    @Override // app.location2.LocationService
    public final void release() {
        // Cycles the registrations: GPS and measurement updates are removed, then GPS is re-added
        // with the saved callback and measurements are re-added if they were registered, both with
        // r0_2.j as the looper holder. Neither is re-added if it was not active before.
        AbstractLocationListener gpsCallback = this.locationCallback;
        removeLocationListener(gpsCallback);
        // Captured before removeGnssMeasurementUpdates, which clears the flag.
        boolean hadMeasurements = this.measurementsRegistered;
        removeGnssMeasurementUpdates(this.measurementsCallback);
        if (gpsCallback != null) {
            addLocationListener(gpsCallback, r0_2.j);
        }
        if (hadMeasurements && this.measurementsCallback != null) {
            requestGnssMeasurementUpdates(this.measurementsCallback, r0_2.j);
        }
    }
}

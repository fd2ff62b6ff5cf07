/*
 * Derives a scene code and a confidence value for each incoming fix and attaches them to it.
 * onEvent copies model assets, starts the model through r0_2.e.initModel with four tunable
 * parameters and, only when that succeeds, builds the GPS timer, optional network timer and status
 * hub and registers for fixes, so the other callbacks do nothing before it. onNetworkLocation
 * stores the latest GPS fix and feeds the model, and onLocationChanged uses that fix, satellite
 * status or raw measurements, throttled per scene interval, to pick the pair. updateIod keeps the
 * last pair, which drives reported fields, the status request and the "iod" request parameter.
 */
package app.gnss3;

import android.os.SystemClock;

import asset.AssetUtil;
import command.CommandConfig;
import app.config.BuildConfig;
import app.executor.IodModelConfig;
import app.executor.StringUtils;
import app.gnss.GnssEngine;
import app.galretec.util.ApsLocator;
import app.location.cached.CachedAmapLocation;
import logging.Logger;
import app.media.worker.LooperHolder;
import driving.DrivingDetector;
import app.location.manager.LocationManagerHolder;
import app.measurement.MeasurementCache;
import app.satellite.SatelliteCache;
import app.sensor.LocationDimHolder;
import app.sensor.SceneHolder;
import request.RequestParams;
import app.tasks.BackgroundTask;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.location.AmapLocation;
import com.autonavi.jni.location.security.NativeCore;
import com.google.crypto.tink.shaded.protobuf.T_2;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public final class IodDiscerner implements LocationCallback {
    /**
     * Throttle interval in milliseconds, read through the timers' owner; a new evaluation is
     * allowed once more than scene minus 200 ms has passed.
     */
    public int scene;
    public ListenerHolder gpsTimer;
    public ListenerHolder networkTimer;
    /**
     * Together with scenceCode, the last pair stored by updateIod; the local pair in
     * onLocationChanged can differ from it after the cached-location overrides.
     */
    public int confidenceCode;
    public int scenceCode;
    public EphemerisLoader locationListener;
    public LooperHolder callback;
    /**
     * Must be set before onEvent, because the network timer is created only there; when false,
     * networkTimer stays null and the measurement path is skipped.
     */
    public boolean hasNetworkFix;
    /**
     * Set only after the model starts; it gates onLocationChanged, onNetworkLocation and onReset.
     */
    public boolean running;
    /**
     * Passed to CommandConfig.isAllowed when deciding the driving override.
     */
    public String provider;
    /**
     * Set through setEnabled and consulted only for the low-confidence demotion in
     * onLocationChanged.
     */
    public boolean stationary;
    public boolean indoorFlag;
    /**
     * Its hasListener records whether a status request from its LocationResultHandler is
     * outstanding, so a request is neither sent twice nor removed twice.
     */
    public NmeaHub parkCache;

    /**
     * A null fix returns false. Otherwise the type must be "gps", location.k at most 10 and
     * location.i at least 2.8. When StringUtils.useIodModel() holds, a fix with location.c equal
     * to 770 is also rejected while indoorFlag is set.
     */
    public boolean isReliableGps(AmapLocation location) {
        return location != null && "gps".equals(location.a) && location.k <= 10.0f &&
                location.i >= 2.8 && (!StringUtils.useIodModel() || location.c != 770 || !indoorFlag);
    }

    /**
     * Always overwrites the stored pair; only persisted pairs reach the native store, under
     * GnssEngine.lock, and a failure there is logged, not thrown, so the in-memory pair stays
     * updated.
     */
    public void updateIod(int sceneCode, int confidence, long timestamp, boolean persist) {
        scenceCode = sceneCode;
        confidenceCode = confidence;
        if (persist) {
            synchronized (GnssEngine.lock) {
                try {
                    NativeCore.inset_iod_2_hmm(timestamp, sceneCode, confidence);
                } catch (Throwable t) {
                    Logger.error("a", t);
                }
            }
        }
    }

    @Override
    public void onReset() {
        // Nothing to release unless onEvent finished its setup.
        if (!running) {
            return;
        }
        LocationManagerHolder.getManager().removeListener(locationListener);
        stopStatusAndTimers();
        running = false;
    }

    /** Stops the status request and the GPS and network timers. */
    private void stopStatusAndTimers() {
        NmeaHub hub = parkCache;
        // Each flag is cleared as its request or timer is released, so a second call finds nothing
        // left to release.
        if (hub.hasListener) {
            r0_2.i.removeRequest((LocationResultHandler) hub.listener);
            hub.hasListener = false;
        }
        ListenerHolder gps = gpsTimer;
        if (gps.registered) {
            gps.registered = false;
            gps.unregister();
        }
        ListenerHolder network = networkTimer;
        // networkTimer is null when hasNetworkFix was false at setup.
        if (network != null && network.registered) {
            network.registered = false;
            network.unregister();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        stationary = enabled;
    }

    @Override
    public void onEvent(LooperHolder handle) {
        callback = handle;
        r0_2.c.a(handle, null);
        // Builds with log level 8 first unpack the model archive from the working directory.
        if (BuildConfig.logLevel == 8) {
            StringUtils.unzip(new File(System.getProperty("user.dir") + File.separator + IodModelConfig.getIodModelName()).getAbsolutePath(), ".");
        }
        String sb = T_2.m(new StringBuilder(), StringUtils.dataDir, "/gnss/model/GDRF");
        boolean copyAsset = AssetUtil.copyAssets("model/GDRF", sb);
        if (BuildConfig.logLevel == 8) {
            Logger.debug("IodDiscern2", "init release model success: " + copyAsset);
        }
        // Starts the LocationTimer task on its timer unless it is already marked running.
        LocationTimer lt = new LocationTimer(handle, 1);
        if (!lt.running) {
            lt.running = true;
            lt.timer.post(new BackgroundTask(lt, 11));
        }
        // When the asset copy fails nothing is set up, running stays false and only the error at
        // the end is logged.
        if (copyAsset) {
            // Default model parameters, replaced by the "iod_model_settings" value when it has at
            // least four comma-separated numbers: "1,2,3,4" gives {1,2,3,4}, while fewer fields
            // keep every default. A parse error stops further assignment but keeps values already
            // parsed, so "1,2,x,4" gives {1,2,28.41,7.75}.
            double d1 = 26.87;
            double d2 = 8.56;
            double d3 = 28.41;
            double d4 = 7.75;
            try {
                String iod_model_settings = r0_2.m("iod_model_settings", "");
                if (!StringUtils.isEmpty(iod_model_settings)) {
                    String[] split = iod_model_settings.split(",");
                    if (split.length >= 4) {
                        d1 = Double.parseDouble(split[0]);
                        d2 = Double.parseDouble(split[1]);
                        d3 = Double.parseDouble(split[2]);
                        d4 = Double.parseDouble(split[3]);
                    }
                }
            } catch (Exception ignored) {
            }
            int initModel = r0_2.e.initModel(sb, new double[]{d1, d2, d3, d4});
            // Any result other than 1 leaves running false, so no listener is registered and every
            // fix is ignored.
            if (initModel != 1) {
                Logger.error("IodDiscern2", "init : " + initModel);
            } else {
                ListenerHolder gpsHolder = new ListenerHolder(this, 1);
                gpsTimer = gpsHolder;
                NmeaHub nh = new NmeaHub();
                nh.owner = this;
                LocationResultHandler cal = new LocationResultHandler(this);
                nh.listener = cal;
                // The handler starts disabled with a 3000 interval; onLocationChanged later sends
                // it as the hub's status request.
                cal.intervalMs = 3000;
                cal.enabled = false;
                parkCache = nh;
                if (hasNetworkFix) {
                    networkTimer = new ListenerHolder(this, 0);
                }
                // Registration comes last, after every holder exists, so no fix reaches
                // onLocationChanged while the timers are still null.
                LocationManagerHolder.getManager().addListener(locationListener, callback);
                running = true;
            }
            if (BuildConfig.logLevel == 8) {
                Logger.debug("IodDiscern2", "init iod success: " + initModel);
            }
            return;
        }
        Logger.error("IodDiscern2", "assets is: " + copyAsset);
    }

    @Override
    public void onLocationChanged(AmapLocation location) {
        // Fixes are ignored until onEvent succeeds and unless AmapLocation.h accepts them.
        if (running && AmapLocation.h(location)) {
            long now = SystemClock.elapsedRealtime();
            String type = location.a;
            int iodScene;
            int iodConfidence;
            // Every path out of this block sets iodScene and iodConfidence, either by falling
            // through to its end or by breaking out.
            resolve:
            {
                // A reliable GPS fix settles the pair at 2/100 directly, so the timers and the
                // status request are released.
                if (isReliableGps(location)) {
                    iodScene = 2;
                    iodConfidence = 100;
                    updateIod(2, 100, now, true);
                    stopStatusAndTimers();
                } else {
                    ListenerHolder gps = gpsTimer;
                    // The timer is registered lazily, on the first fix that is not reliable GPS.
                    if (!gps.registered) {
                        gps.registered = true;
                        gps.register();
                    }
                    int interval = gps.owner.scene;
                    // The GPS timer re-evaluates at most once per scene interval, with 200 ms of
                    // slack. With scene 1000, a new run happens once more than 800 ms have passed
                    // since lastTime.
                    if (now - gps.lastTime > interval - 200) {
                        AmapLocation lastGps = gps.lastLocation;
                        // Reuses the GPS fix stored by onNetworkLocation when it was reported
                        // within one interval and still passes isReliableGps; with interval 1000,
                        // a fix reported 1200 ms ago is too old.
                        if (lastGps != null && now - gps.lastReportTime <= interval && gps.owner.isReliableGps(lastGps)) {
                            gps.owner.updateIod(2, 100, now, true);
                            gps.lastTime = now;
                        } else if (((SatelliteCache) r0_2.d.getSatelliteCache()).getStatus() != null) {
                            int[] result = {-1, -1};
                            r0_2.e.computeStatusFix(((SatelliteCache) r0_2.d.getSatelliteCache()).getStatus(), now, result);
                            gps.owner.updateIod(result[0], result[1], now, false);
                            gps.lastTime = now;
                        } else if (!"gps".equals(type)) {
                            ListenerHolder network = networkTimer;
                            // set when the network timer supplies the current result
                            boolean measured = false;
                            if (network != null) {
                                if (!network.registered) {
                                    network.registered = true;
                                    network.register();
                                }
                                // Stays true when the network throttle has not elapsed, so the
                                // previously stored pair is reused.
                                measured = true;
                                // The network timer uses the same throttle, measured against its
                                // own lastTime.
                                if (now - network.lastTime > network.owner.scene - 200) {
                                    MeasurementCache cache = ((SatelliteCache) r0_2.d.getSatelliteCache()).measurements;
                                    Object[] measurements;
                                    // measurements older than five seconds are ignored
                                    if (SystemClock.elapsedRealtime() - cache.updateTime > 5000L) {
                                        measurements = null;
                                    } else {
                                        measurements = cache.values;
                                    }
                                    // The measurement list, the clock and a fix from
                                    // onNetworkLocation are all needed; without them the fallback
                                    // below decides.
                                    if (measurements == null || measurements.length < 2 || network.lastLocation == null) {
                                        measured = false;
                                    } else {
                                        int[] result = {-1, -1};
                                        List list = (List) measurements[0];
                                        AmapGnssClock clock = (AmapGnssClock) measurements[1];
                                        AmapLocation last = network.lastLocation;
                                        r0_2.e.computeFix(list, clock, now, last.f, last.g, last.h, result);
                                        network.owner.updateIod(result[0], result[1], now, false);
                                        network.lastTime = now;
                                    }
                                }
                            }
                            if (measured) {
                                iodScene = scenceCode;
                                iodConfidence = confidenceCode;
                            } else {
                                if (CommandConfig.active && CommandConfig.mode != 7) {
                                    CopyOnWriteArraySet listeners = CommandConfig.listeners;
                                }
                                if (CommandConfig.active && CommandConfig.mode != 7) {
                                    CopyOnWriteArraySet listeners = CommandConfig.listeners;
                                }
                                // Fallback: driving under an active command mode other than 7
                                // gives 2/103, anything else 1/50; both are persisted.
                                if (CommandConfig.active && CommandConfig.mode != 7 && DrivingDetector.getInstance().status.isDriving()) {
                                    iodScene = 2;
                                    iodConfidence = 103;
                                    updateIod(2, 103, now, true);
                                } else {
                                    iodScene = 1;
                                    iodConfidence = 50;
                                    updateIod(1, 50, now, true);
                                }
                            }
                            // For scenes other than 2, the last cached location overrides only the
                            // local pair: parkInfo gives 5/70, type "3" with subtype "2" gives
                            // 3/90, subtype "4" gives 4/90; the stored pair is unchanged.
                            CachedAmapLocation cached = r0_2.i.getLastLocation();
                            if (iodScene != 2 && cached != null) {
                                String sceneType = cached.B;
                                String sceneSubType = cached.W;
                                if (cached.g("parkInfo")) {
                                    iodScene = 5;
                                    iodConfidence = 70;
                                } else if ("3".equals(sceneType) && "2".equals(sceneSubType)) {
                                    iodScene = 3;
                                    iodConfidence = 90;
                                } else if ("3".equals(sceneType) && "4".equals(sceneSubType)) {
                                    iodConfidence = 90;
                                    iodScene = 4;
                                }
                            }
                            // Breaking out skips the block below, so the network timer stays
                            // registered on this path.
                            break resolve;
                        } else {
                            // A GPS-type fix with no usable data gives -1, which later suppresses
                            // the reported fields and the request parameter.
                            iodScene = -1;
                            iodConfidence = -1;
                            break resolve;
                        }
                    }
                    // Reached after the GPS timer produced a result or while its throttle is still
                    // running; either way the stored pair is used and the network timer is
                    // released.
                    iodScene = scenceCode;
                    iodConfidence = confidenceCode;
                    ListenerHolder network = networkTimer;
                    if (network != null && network.registered) {
                        network.registered = false;
                        network.unregister();
                    }
                    // While stationary in command mode 7 or 4, a weak scene-2 result (confidence
                    // below 80) is demoted to 1/104 when location.i is below 1.4.
                    if (stationary && ((CommandConfig.mode == 7 || CommandConfig.mode == 4) && iodScene == 2 && iodConfidence < 80 && location.i < 1.4)) {
                        iodScene = 1;
                        iodConfidence = 104;
                        updateIod(1, 104, now, true);
                    }
                    CachedAmapLocation cached = r0_2.i.getLastLocation();
                    // The same cached-location overrides, here only for scene 1 or 0, again
                    // without touching the stored pair.
                    if ((iodScene == 1 || iodScene == 0) && cached != null) {
                        String sceneType = cached.B;
                        String sceneSubType = cached.W;
                        if (!cached.g("parkInfo")) {
                            if ("3".equals(sceneType) && "2".equals(sceneSubType)) {
                                iodScene = 3;
                                iodConfidence = 90;
                            } else if ("3".equals(sceneType) && "4".equals(sceneSubType)) {
                                iodConfidence = 90;
                                iodScene = 4;
                            }
                        } else {
                            iodScene = 5;
                            iodConfidence = 70;
                        }
                    }
                }
            }
            // Scene 1 while driving with CommandConfig.isAllowed(provider) becomes 0/105,
            // persisted.
            if (iodScene == 1 && CommandConfig.isAllowed(provider) && DrivingDetector.getInstance().status.isDriving()) {
                if (CommandConfig.active) {
                    int mode = CommandConfig.mode;
                }
                if (CommandConfig.active) {
                    int mode = CommandConfig.mode;
                }
                iodScene = 0;
                iodConfidence = 105;
                updateIod(0, 105, now, true);
            }
            // Extras carry the local pair, but scene 0 is reported as -1 for both, and -1 passes
            // through. Example: local 5/70 with stored 1/50 gives extras 5 and 70 while t and u
            // get 1 and 50.
            location.i("scence", iodScene == 0 ? -1 : iodScene);
            location.i("confidence", iodScene == 0 ? -1 : iodConfidence);
            // t and u carry the stored pair, not the local one, unless the result is -1.
            location.t = iodScene == -1 ? -1 : scenceCode;
            location.u = iodScene == -1 ? -1 : confidenceCode;
            CommandConfig.report("cmdappiod", scenceCode, confidenceCode);
            NmeaHub hub = parkCache;
            // A CachedAmapLocation fix cancels any outstanding status request.
            if (location instanceof CachedAmapLocation) {
                if (hub.hasListener) {
                    r0_2.i.removeRequest((LocationResultHandler) hub.listener);
                    hub.hasListener = false;
                }
            } else {
                // Other fixes borrow field v and any parkInfo bytes from the last cached location.
                AmapLocation lastNetwork = r0_2.i.getLastLocation();
                if (lastNetwork != null) {
                    location.v = lastNetwork.v;
                    byte[] parkInfo = (byte[]) lastNetwork.b("parkInfo");
                    if (parkInfo != null) {
                        location.i("parkInfo", parkInfo);
                    }
                } else {
                    // With no cached location and a stored scene of 1 or 0, a status request is
                    // sent at most once; it needs SceneHolder available, an interactive screen and
                    // CommandConfig.enabled, otherwise only stats event 100832 or 100830 goes out.
                    int ownerScene = ((IodDiscerner) hub.owner).scenceCode;
                    if ((ownerScene == 1 || ownerScene == 0) && !hub.hasListener) {
                        r0_2.d.getLocationService();
                        if (!SceneHolder.INSTANCE.isAvailable()) {
                            ApsLocator.sendStatsEvent(100832);
                        } else {
                            r0_2.d.c();
                            if (!LocationDimHolder.INSTANCE.isScreenInteractive() || !CommandConfig.enabled) {
                                ApsLocator.sendStatsEvent(100830);
                            } else {
                                r0_2.i.sendRequest((LocationResultHandler) hub.listener, false, ((IodDiscerner) hub.owner).callback);
                                hub.hasListener = true;
                            }
                        }
                    }
                }
                // A stored scene of 2 withdraws the request, including one sent just above.
                if (((IodDiscerner) hub.owner).scenceCode == 2 && hub.hasListener) {
                    r0_2.i.removeRequest((LocationResultHandler) hub.listener);
                    hub.hasListener = false;
                }
            }
            if (iodScene != -1) {
                // The stored pair as "scene,confidence", e.g. "2,100"; left unchanged when the
                // result is -1.
                String value = scenceCode + "," + confidenceCode;
                RequestParams.values.put("iod", value);
            }
        }
    }

    @Override
    public void onLocation(AmapLocation location, boolean updated) {
    }

    @Override
    public void onNetworkLocation(AmapLocation location) {
        // Acts only on GPS-type fixes; they refresh both timers' last fix and report time, which
        // the freshness check in onLocationChanged relies on, and are fed to the model.
        if (running && AmapLocation.h(location) && "gps".equals(location.a)) {
            gpsTimer.lastLocation = location;
            gpsTimer.lastReportTime = SystemClock.elapsedRealtime();
            ListenerHolder networkHandle = networkTimer;
            if (networkHandle != null) {
                networkHandle.lastReportTime = SystemClock.elapsedRealtime();
                networkTimer.lastLocation = location;
            }
            r0_2.e.feedFix(location.d, SystemClock.elapsedRealtime(), location.f, location.g, location.h, location.i, location.j, location.k);
        }
    }
}

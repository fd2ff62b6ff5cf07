/*
 * Decides a scene id and confidence for each location fix and writes them onto the location, into
 * RequestParams and to CommandConfig. onEvent must run first: it stores the looper callback,
 * installs the model assets and sets enabled only when the native model initializes, and until
 * then onLocationChanged returns at once. onLocationChanged either accepts a good GPS fix as scene
 * 2 and stops the satellite, clock and model feeds, or registers those feeds and falls back to the
 * cached scene, driving detection or a default, refined by park flags from the last cached
 * location. insetIod keeps the cached scene and the native HMM state in step, and onStop clears
 * everything.
 */
package app.gnss3;

import android.os.SystemClock;

import com.amap.location.support.bean.location.AmapLocation;
import com.autonavi.jni.location.security.NativeCore;
import com.google.crypto.tink.shaded.protobuf.T_2;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

import logging.Logger;
import app.executor.IodModelConfig;
import app.executor.StringUtils;
import app.galretec.util.ApsLocator;
import request.RequestParams;
import app.media.worker.LooperHolder;
import app.sensor.LocationDimHolder;
import app.sensor.SceneHolder;
import app.tasks.BackgroundTask;
import app.config.BuildConfig;
import asset.AssetUtil;
import driving.DrivingDetector;
import app.gnss.GnssEngine;
import command.CommandConfig;
import app.location.cached.CachedAmapLocation;

/**
 * Resolves the running scenario (iod scene) for the current fix.
 * Combines GNSS satellite/clock feeds with driving detection to assign a scene id.
 */
public final class IodDiscern implements LocationCallback {
    /**
     * Looper holder set by onEvent; every listener and model registration is skipped while it is
     * null.
     */
    public LooperHolder callback;
    public boolean enabled;
    public boolean gnssRegistered;
    public boolean clockRegistered;
    public boolean useClockListener;
    /**
     * Cached scene and confidence checked against iodTimestamp in onLocationChanged; -1, -1 and 0
     * mean no scene.
     */
    public int iodScene;
    public int iodConfidence;
    public long iodTimestamp;
    public int iodWindow;                      // how long a scene result stays valid (plus 3 s)

    public SatelliteCallback gnssListener;
    public GnssClockCallback clockListener;

    public String sourceTag;

    public long lastUpdateTime;
    public boolean modelRegistered;
    /**
     * Age limit for lastLocation, used both by isModelReady and when copying data onto fixes that
     * are not cached locations.
     */
    private static final long STALE_DATA_MS = 3_000L;

    /**
     * Request sent by isModelReady and withdrawn by unregisterModel; modelRegistered tracks
     * whether it is out.
     */
    public LocationResultHandler modelRequest;

    public AmapLocation currentLocation;
    public CachedAmapLocation lastLocation;
    public long lastLocationTime;

    /**
     * Together with StringUtils.useIodModel and loc.c being 770, this keeps a good GPS fix from
     * being taken as scene 2.
     */
    public boolean fixedFlag;


    @Override
    public void onStop() {
        // Tears down IoD listeners and clears the active-scene cache.
        unregisterModel();
        // Each listener is removed only if registered, and its flag is cleared so a later
        // onLocationChanged registers it again.
        if (gnssRegistered) {
            r0_2.d.getLocationService().removeSatelliteListener(gnssListener);
            gnssRegistered = false;
        }
        if (clockRegistered) {
            r0_2.d.getLocationService().removeGnssMeasurementUpdates(clockListener);
            clockRegistered = false;
        }
        iodScene = -1;
        iodConfidence = -1;
        iodTimestamp = 0;
    }

    @Override
    public void onLocation(AmapLocation location, boolean fromGnss) {
        // Capture the snapshot so the next inference pass can correlate flags.
        if (enabled && location != null && location instanceof CachedAmapLocation) {
            // Only CachedAmapLocation instances are kept; their arrival time lets isModelReady and
            // the parkInfo copy tell whether they are still fresh.
            lastLocation = (CachedAmapLocation) location;
            lastLocationTime = SystemClock.elapsedRealtime();

            // A fix from GNSS means the model request is no longer needed, so it is withdrawn.
            if (fromGnss)
                unregisterModel();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stub.
    }

    @Override
    public void onReset() {
        // Reset behaves exactly like stop: all feeds off and the cached scene cleared.
        onStop();
    }

    @Override
    public void onEvent(LooperHolder callback) {
        this.callback = callback;
        if (BuildConfig.logLevel == 8) {
            File extractedModel = new File(System.getProperty("user.dir")
                    + File.separator + IodModelConfig.getIodModelName());
            StringUtils.unzip(extractedModel.getAbsolutePath(), ".");
        }
        // Model files are copied to dataDir + "/gnss/model/GDRF", the same path later passed to
        // initModel.
        String targetPath = T_2.m(new StringBuilder(), StringUtils.dataDir, "/gnss/model/GDRF");
        boolean modelOk = AssetUtil.copyAssets("model/GDRF", targetPath);
        if (BuildConfig.logLevel == 8) {
            Logger.debug("IodDiscern", "init release model success: " + modelOk);
        }
        // The timer is started here at most once, posting BackgroundTask 11 onto the given
        // callback.
        LocationTimer initManager = new LocationTimer(callback, 0);
        if (!initManager.running) {
            initManager.running = true;
            initManager.timer.post(new BackgroundTask(initManager, 11));
        }

        if (modelOk) {
            GnssEngine modelGlue = r0_2.e;
            // Model thresholds may be overridden by the "iod_model_settings" setting (four comma-separated values).
            double[] modelParams = new double[]{27.69, 7.93, 27.48, 7.97};
            // Defaults stay when the setting is blank or has fewer than four tokens; tokens are
            // parsed in order, so if the third fails the first two are already replaced and the
            // rest keep their defaults.
            try {
                String remoteParams = r0_2.m("iod_model_settings", "");
                if (!StringUtils.isBlank(remoteParams)) {
                    String[] tokens = remoteParams.split(",");
                    if (tokens.length >= 4) {
                        modelParams[0] = Double.parseDouble(tokens[0]);
                        modelParams[1] = Double.parseDouble(tokens[1]);
                        modelParams[2] = Double.parseDouble(tokens[2]);
                        modelParams[3] = Double.parseDouble(tokens[3]);
                    }
                }
            } catch (Exception ignored) { }

            int initResult = modelGlue.initModel(targetPath, modelParams);
            // Only a result of 1 enables the discerner; any other value is logged and every later
            // onLocationChanged returns early.
            if (initResult == 1) {
                enabled = true;
            } else {
                Logger.error("IodDiscern", "init : " + initResult);
            }
            if (BuildConfig.logLevel == 8) {
                Logger.debug("IodDiscern", "init iod success: " + initResult);
            }
        } else {
            Logger.error("IodDiscern", "assets is: " + modelOk);
        }
    }


    @Override
    public void onLocationChanged(AmapLocation loc) {
        if (!enabled)
            return;
        // Fixes for which AmapLocation.h is false are ignored without touching any state.
        if (!AmapLocation.h(loc)) {
            return;
        }
        currentLocation = loc;

        // Passing true both caches loc when it is a CachedAmapLocation and withdraws the model
        // request.
        onLocation(loc, true);

        long now = SystemClock.elapsedRealtime();
        String originProvider = loc.a;
        if ("gps".equals(originProvider)) {
            // Only GPS fixes are forwarded to the native engine, and this happens before any scene
            // is chosen.
            r0_2.e.feedFix(loc.d, SystemClock.elapsedRealtime(),
                    loc.f, loc.g, loc.h, loc.i, loc.j, loc.k);
        }
        int predictedScene;
        int predictedConf;
        // Good GPS fix: provider "gps", loc.k at most 10 and loc.i at least 2.8, so k = 6.0 with i
        // = 3.1 qualifies; it is still rejected when the IoD model is in use, loc.c is 770 and
        // fixedFlag is set, sending that case to the else branch.
        if ("gps".equals(originProvider) && loc.k <= 10.0F && loc.i >= 2.8
                && (!StringUtils.useIodModel() || loc.c != 770 || !fixedFlag)) {
            predictedScene = 2;
            predictedConf = 100;
            // refresh the cached active-scene state
            insetIod(predictedScene, predictedConf, now, true);

            // good GPS fix: stop the model and the raw GNSS feeds
            unregisterModel();
            if (gnssRegistered) {
                r0_2.d.getLocationService().removeSatelliteListener(gnssListener);
                gnssRegistered = false;
            }
            if (clockRegistered) {
                r0_2.d.getLocationService().removeGnssMeasurementUpdates(clockListener);
                clockRegistered = false;
            }
        }  else {
            // The satellite feed stays registered for as long as fixes keep failing the good-GPS
            // test.
            if (!gnssRegistered && callback != null) {
                r0_2.d.getLocationService().addSatelliteListener(gnssListener, callback);
                gnssRegistered = true;
            }

            // The cached scene is reused while it is no older than iodWindow plus 3000 ms; with
            // iodWindow 5000, a scene set at t = 10000 is reused up to t = 18000.
            if (now - iodTimestamp <= iodWindow + 3000) {
                predictedScene = iodScene;
                predictedConf = iodConfidence;

                // Only scenes 0 and 1 may be refined, and only when isModelReady confirms a fresh
                // cached location to read the flags from.
                if (predictedScene == 1 || predictedScene == 0) {
                    if (isModelReady(now)) {
                        String parkFlag = lastLocation.B;
                        String garageFlag = lastLocation.W;
                        // When loc.g("parkInfo") is true the fix gets scene 5; otherwise parkFlag
                        // "3" with garageFlag "2" gives 3, with "4" gives 4, and any other pair
                        // keeps the cached scene.
                        if (!loc.g("parkInfo")) {
                            if ("3".equals(parkFlag) && "2".equals(garageFlag)) {
                                predictedScene = 3;
                                predictedConf = 90;
                            } else if ("3".equals(parkFlag) && "4".equals(garageFlag)) {
                                predictedScene = 4;
                                predictedConf = 90;
                            }
                        } else {
                            predictedScene = 5;
                            predictedConf = 70;
                        }
                    }
                }
            } else {
                // The window has lapsed, so the cache is cleared before a scene is chosen anew.
                iodScene = -1;
                iodConfidence = -1;

                if ("gps".equals(originProvider)) {
                    // A GPS fix that failed the quality test gets no scene at all.
                    predictedScene = -1;
                    predictedConf = -1;
                } else {
                    // Leaving this block with break resolve skips the driving and fallback choice
                    // but still reaches the park refinement after it.
                    resolve: {
                        if (useClockListener) {
                            // Start the GNSS clock feed.
                            if (!clockRegistered && callback != null) {
                                r0_2.d.getLocationService().requestGnssMeasurementUpdates(clockListener, callback);
                                clockRegistered = true;
                            }

                            if (now - iodTimestamp <= iodWindow + 3000) {
                                predictedScene = iodScene;
                                predictedConf = iodConfidence;
                                break resolve;
                            }
                            // Discard stale scene once tolerance window expires.
                            iodScene = -1;
                            iodConfidence = -1;
                        }
                        if (CommandConfig.active && CommandConfig.mode != 7) {
                            CopyOnWriteArraySet listeners = CommandConfig.listeners;
                        }
                        if (CommandConfig.active && CommandConfig.mode != 7) {
                            CopyOnWriteArraySet listeners = CommandConfig.listeners;
                        }
                        // Driving detected.
                        if (CommandConfig.active && CommandConfig.mode != 7
                                && DrivingDetector.getInstance().status.isDriving()) {
                            // Driving with an active command whose mode is not 7 gives scene 2 at
                            // confidence 103, otherwise scene 1 at 50; both go through insetIod so
                            // the cache and the native HMM agree.
                            predictedScene = 2;
                            predictedConf = 103;
                            insetIod(predictedScene, predictedConf, now, true);
                        } else {
                            // Fallback scene.
                            predictedScene = 1;
                            predictedConf = 50;

                            insetIod(predictedScene, predictedConf, now, true);
                        }
                    }

                    // The same park refinement as above, applied to any scene except 2; it changes
                    // only the reported values, not iodScene.
                    if (predictedScene != 2 && isModelReady(now)) {
                        String parkFlag = lastLocation.B;
                        String garageFlag = lastLocation.W;
                        if (!loc.g("parkInfo")) {
                            if ("3".equals(parkFlag) && "2".equals(garageFlag)) {
                                predictedScene = 3;
                                predictedConf = 90;
                            } else if ("3".equals(parkFlag) && "4".equals(garageFlag)) {
                                predictedScene = 4;
                                predictedConf = 90;
                            }
                        } else {
                            predictedScene = 5;
                            predictedConf = 70;
                        }
                    }
                }
            }
        }

        if (predictedScene == 1) {
            // Scene 1 turns into scene 0 when the command is valid and driving is detected.
            if (CommandConfig.isAllowed(sourceTag)
                    && DrivingDetector.getInstance().status.isDriving()) {
                if (CommandConfig.active) {
                    int state = CommandConfig.mode;
                }
                if (CommandConfig.active) {
                    int state = CommandConfig.mode;
                }
                // Confidence 105 marks this promotion, and insetIod stores scene 0 so the next fix
                // inside the window starts from it.
                predictedScene = 0;
                predictedConf = 105;

                insetIod(predictedScene, predictedConf, now, true);
            }
        }

        // Scene 0 is published under both keys as -1, so a promoted fix looks unresolved there.
        loc.i("scence", predictedScene == 0 ? -1 : predictedScene);
        loc.i("confidence", predictedScene == 0 ? -1 : predictedConf);
        // Raw scene values for downstream consumers, -1 when no scene was resolved.
        loc.t = predictedScene == -1 ? -1 : iodScene;
        // These read the cached pair, not the refined values: a fix refined to 3 from cached scene
        // 1 gets "scence" 3 but t = 1.
        loc.u = predictedScene == -1 ? -1 : iodConfidence;
        // Notify command collector that a new scene snapshot is available.
        CommandConfig.report("cmdappiod", iodScene, iodConfidence);

        // Fixes that are not cached locations borrow v and parkInfo from the last cached one, but
        // only if it arrived within 3000 ms.
        if (!(loc instanceof CachedAmapLocation)) {
            AmapLocation cached = lastLocation;
            if (cached != null && now - lastLocationTime <= STALE_DATA_MS) {
                // Copy field v and the park info from the last cached location.
                loc.v = cached.v;

                byte[] part = (byte[]) cached.b("parkInfo");
                if (part != null) {
                    loc.i("parkInfo", part);
                }
            }
        }

        // Published as "scene,confidence" from the cache, for example "2,100" after a good GPS
        // fix.
        if (predictedScene != -1) {
            String tag = iodScene + "," + iodConfidence;
            RequestParams.values.put("iod", tag);
        }
    }

    @Override
    public void onNetworkLocation(AmapLocation loc) {
        // Stub.
    }

    /**
     * With sync false only the cached pair changes; with sync true it is also pushed to the native
     * HMM under GnssEngine.lock, and any Throwable from native code is logged rather than thrown.
     * The timestamp is forwarded but not stored.
     */
    public void insetIod(int scene, int confidence, long timestamp, boolean sync) {
        iodScene = scene;
        iodConfidence = confidence;
        if (!sync)
            return;
        // Forward the scene to the native iod inference engine for its running hmm state.
        synchronized (GnssEngine.lock) {
            try {
                NativeCore.inset_iod_2_hmm(timestamp, scene, confidence);
            } catch (Throwable e) {
                Logger.error("a", e);
            }
        }
    }

    /**
     * True only when a cached location younger than STALE_DATA_MS exists. Otherwise scene,
     * dimension and command readiness are checked in that order, each failure sending a stats
     * event and returning false; when all are ready the 3000 ms model request is sent once and the
     * result is still false, so refinement waits for a later fix.
     */
    public boolean isModelReady(long now) {
        if (now - lastLocationTime <= STALE_DATA_MS
                && lastLocation != null) {
            return true;
        }
        if (!SceneHolder.INSTANCE.isAvailable()) {
            ApsLocator.sendStatsEvent(100832);
            return false;
        }
        if (!LocationDimHolder.INSTANCE.isDimReady()) {
            ApsLocator.sendStatsEvent(100830);
            return false;
        }
        if (!CommandConfig.ready) {
            ApsLocator.sendStatsEvent(100830);
            return false;
        }
        if (!modelRegistered && callback != null) {
            modelRequest.intervalMs = 3000;
            modelRequest.enabled = false;
            r0_2.i.sendRequest(modelRequest, false, callback);
            modelRegistered = true;
        }
        return false;
    }

    public void unregisterModel() {
        // The flag guard makes repeated calls harmless, and the request is removed only once.
        if (modelRegistered) {
            r0_2.i.removeRequest(modelRequest);
            modelRegistered = false;
        }
    }
}

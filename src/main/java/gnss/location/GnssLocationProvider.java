/*
 * Turns incoming satellite fixes into delivered locations. The constructor builds the NMEA, signal
 * collection, algorithm, drift, fence and restrictor helpers on the supplied looper.
 * requestUpdates registers listeners and starts the algorithm commands, and removeUpdates undoes
 * that registration. Each fix then passes through the static handleLocation pipeline in a fixed
 * order: NMEA enrichment, plausibility filters, restrictor fences, the algorithm engine,
 * downloaded fences, an optional network cross-check, delivery, an optional cache upload and the
 * rescheduling of two delayed tasks. A fix dropped at any stage is reported with its own trace
 * stage and event code and never reaches later stages, while shared state lives in singletons such
 * as NmeaHub, RestrictorHub and CommandConfig.
 */
package gnss.location;

import algo.AlgoCallback;
import algo.AlgoEngine;
import algo.AlgoResultDispatcher;
import algo.FenceDetector;
import algo.FenceEntry;
import algo.RestrictorHub;

import algoparam.AlgoConfig;
import algoparam.ApsHolder;

import android.os.SystemClock;

import command.CommandConfig;

import callback.GpsListener;

import config.CloudConfig;

import app.gnss.CollectionController;
import app.gnss3.LocationCallback;
import collect.LockHolder;

import com.amap.ams.gnss.GnssSoftLocator;
import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.T_2;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import app.location2.SatelliteListener;

import config.ConfigListener;
import config.FenceTarget;

import app.sensor.ListHolder;
import app.sensor.LocationDimHolder;
import app.sensor.PhoneInfoHolder;

import dispatch.LocationDispatcher;

import download.Downloader;

import fence.FenceDownloadTask;
import fence.FenceDownloader;
import fence.FenceMatcher;
import fence.RequestEntry;

import filter.NoMovementFilter;

import geo.FenceIndex;
import geo.GeoFence;
import geo.GeoTask;
import geo.SensorListenerTask;

import app.engine.TaggedHolder;
import handler.TaskRun;

import http.HttpRequest;

import ins.InsDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import logging.Logger;

import app.media.worker.LooperHolder;

import app.storage.NetworkLocationClient;

import app.location.cached.CachedAmapLocation;

import org.json.JSONObject;

import app.config.BuildConfig;

import app.location.client.LocationOptionBase;

import media.settings.PeriodicTask;
import request.RequestParams;

import component.BaseLocationComponent;
import rtk.LocatorRegistry;

import run.SimpleTask;

import sensor.GnssMeasurementListener;
import sensor.GnssNavigationListener;
import app.gnss3.GnssStatusReporter;
import app.gnss3.GpsLossMonitor;
import app.gnss3.LocationResultHandler;
import app.gnss3.NmeaHub;
import app.gnss3.NmeaSentenceCache;
import app.gnss3.SatelliteStats;
import app.gnss3.SharedInstance;

import app.location2.LocationService;

import app.galretec.util.ApsLocator;

import app.signal.SatelliteCallback;

import tasks.CodecInfo2;

import trace.LocationTrace;

import app.executor.StringUtils;
import app.executor.TaskExecutor;

import work.InsCallback;

public final class GnssLocationProvider extends LocationOptionBase {
    /**
     * Static, so one value is shared by every provider; it is read from cloud config only on
     * platform 8, and when true the fence task is posted after 100 ms on request and delivered
     * fixes do not stop the drift algorithm.
     */
    public static boolean keepAlgoSoft;
    public final SatelliteCallback networkListener;
    public final TaggedHolder locationClient;
    /**
     * Passed to the drift detector as its listener in the constructor; this class never registers
     * it with the location service itself.
     */
    public final RequestOp gpsUpdateListener;
    /**
     * Posted on locationClient gpsIntervalMs after each request or delivered fix; each new fix
     * removes and re-posts it, so its delay restarts from the latest delivered fix.
     */
    public final SessionTask gpsIntervalListener;
    /**
     * The listener that requestUpdates registers with the location service and removeUpdates
     * removes; its minimum time starts at 1000 ms and is replaced with minTimeMs on each request.
     */
    public final RequestOp locationManager;
    /**
     * Uses the same remove-and-repost pattern as gpsIntervalListener, with the gpsMinDistanceMs
     * delay, or 100 ms on request when keepAlgoSoft is set.
     */
    public final SessionTask gpsFenceListener;
    public final AlgoEngine locationAlgo;
    public final InsDetector insDetector;
    public final GpsFilter gpsFilter;
    public final FenceDetector fenceDetector;
    public final LooperHolder context;
    /**
     * Drives the optional network cross-check in handleLocation; its stop method runs whenever the
     * cross-check conditions fail and on removeUpdates.
     */
    public final LockHolder hmsRequest;
    /**
     * Stays null unless rtk_type_sys matches the expected value and the device passes one of the
     * two vendor checks.
     */
    public CursorPhase hmsLocator;
    public final GpsLossMonitor cacheManager;
    public SatelliteListener pendingError;
    /**
     * Created only when rtk_type_soft is non-empty and never on platform 12, so each use checks
     * for null first.
     */
    public BaseLocationComponent rtkLocator;
    public final SoftRtkListener softRtkListener;
    public final GpsListener gpsListener;
    public final LocationResultHandler cacheUploadTask;
    /**
     * SystemClock.elapsedRealtime of the last cache upload; starting at 0 means the first upload
     * needs at least fenceTimeoutMs of uptime, e.g. 300000 ms with the default.
     */
    public long lastCacheTimeMs;
    /**
     * Scene list with # on both sides of each entry, matched against CommandConfig.mode in
     * requestUpdates to decide whether the soft RTK locator starts.
     */
    public String rtkScenes;
    /**
     * Distance from the latest recent network fix to a delivered fix, kept between fixes and
     * appended as the last part of the cache upload record.
     */
    public int lastFenceDistance;
    /**
     * Minimum elapsed time between cache uploads; when it differs from cacheTimeoutMs, the speed
     * and accuracy gate on uploads is skipped.
     */
    public int fenceTimeoutMs;
    public int networkMinDistance;
    public int networkIntervalMs;
    /**
     * Off by default; while false, handleLocation never builds a cache upload.
     */
    public boolean cacheEnabled;
    /**
     * Only compared with fenceTimeoutMs; with both at the default 300000, the upload gate applies.
     */
    public int cacheTimeoutMs;
    /**
     * Delay in ms for gpsFenceListener after each delivered fix, and after a request unless
     * keepAlgoSoft is set.
     */
    public int gpsMinDistanceMs;
    /**
     * Delay in ms for gpsIntervalListener after each request or delivered fix.
     */
    public int gpsIntervalMs;

    /**
     * Builds every collaborator by hand on the given looper, reading cloud config as it goes;
     * nothing here starts location updates, which wait for requestUpdates.
     */
    public GnssLocationProvider(LooperHolder handler) {
        this.gpsIntervalMs = 10000;
        this.gpsMinDistanceMs = 2000;
        this.cacheEnabled = false;
        this.cacheTimeoutMs = 300000;
        this.networkIntervalMs = 10000;
        this.networkMinDistance = 2000;
        this.fenceTimeoutMs = 300000;
        this.lastFenceDistance = 0;
        this.rtkScenes = "#5#1#2#";
        this.lastCacheTimeMs = 0L;
        this.gpsListener = new GpsListener(this, 1);
        this.cacheUploadTask = new LocationResultHandler(this);
        this.locationManager = new RequestOp(this, 0);
        this.softRtkListener = new SoftRtkListener(this, 0);
        this.gpsUpdateListener = new RequestOp(this, 1);
        this.gpsIntervalListener = new SessionTask(this, 0);
        this.gpsFenceListener = new SessionTask(this, 1);
        this.networkListener = new SatelliteCallback(this, 1);
        this.context = handler;
        this.locationClient = r0_2.c.a(handler, null);
        // The hub keeps this looper as its owner; handleLocation later passes it when registering
        // for NMEA sentences.
        NmeaHub nmeaHub = NmeaHub.getInstance();
        nmeaHub.owner = handler;
        CloudConfig preferencesLoc = CloudConfig.store;
        preferencesLoc.addListener(new ConfigListener(nmeaHub), handler);
        CollectionController gnssCollector = new CollectionController();
        gnssCollector.started = false;
        GpsListener callbackWrapper = new GpsListener(gnssCollector, 3);
        gnssCollector.measurementListener = new GnssMeasurementListener(gnssCollector);
        gnssCollector.navigationListener = new GnssNavigationListener(gnssCollector);
        gnssCollector.handler = r0_2.c.a(handler, null);
        // Mode 0 starts basic collection and mode 2 full collection; any other value, such as 1,
        // only records the mode without starting anything.
        int rawMode = preferencesLoc.getInt(0, "gnss_signal_collect_mode");
        gnssCollector.collectMode = rawMode;
        switch (rawMode) {
            case 0:
                gnssCollector.startBasicCollect();
                break;
            case 2:
                gnssCollector.startFullCollect();
                break;
            default:
        }
        // CommandConfig.listeners is a CopyOnWriteArraySet, so adding the same wrapper again
        // leaves a single entry.
        CommandConfig.listeners.add(callbackWrapper);
        // The loss monitor starts inactive; handleLocation stops it on every delivered fix and
        // removeUpdates stops it as well.
        GpsLossMonitor cacheController = new GpsLossMonitor();
        cacheController.active = false;
        new ArrayList<>();
        new ArrayList<>();
        new ReentrantReadWriteLock();
        SatelliteStats satelliteStats = new SatelliteStats();
        satelliteStats.lastUpdateTime = 0L;
        cacheController.satelliteStats = satelliteStats;
        cacheController.reporter = new GnssStatusReporter(cacheController);
        cacheController.handler = r0_2.c.a(handler, null);
        this.cacheManager = cacheController;
        // The engine is created uninitialized; every sendCommand call in this class is guarded by
        // its initialized flag, so commands issued before initialization are simply not sent.
        AlgoEngine algoManager = new AlgoEngine();
        algoManager.initialized = false;
        algoManager.lock = new ReentrantReadWriteLock();
        algoManager.started = false;
        algoManager.listeners = new CopyOnWriteArrayList<>();
        algoManager.cache = new HashMap<>();
        algoManager.initTask = new CodecInfo2(algoManager, 9);
        algoManager.callback = new AlgoCallback(algoManager);
        SatelliteCallback stateReporter = new SatelliteCallback(algoManager, 2);
        algoManager.statusCallback = stateReporter;
        this.locationAlgo = algoManager;
        // Initialization runs on a separate named thread, started only off platform 12 and only
        // while the engine is still uninitialized.
        if (BuildConfig.platform != 12 && !this.locationAlgo.initialized) {
            if (BuildConfig.platform == 8) {
                Logger.verbose("gnssalgo", "init");
            }
            String threadName = "GnssAlgoManager";
            SimpleTask algoTask = new SimpleTask(this.locationAlgo, 17);
            r0_2.c.newThread(threadName, 10, algoTask).start();
        }
        RestrictorHub fenceRestrictor = RestrictorHub.getInstance();
        fenceRestrictor.getClass();
        // A disabled restrictor leaves through the labeled break and skips the looper, request and
        // fence updater setup; an exception while reading the JSON is swallowed and falls through
        // to that setup instead.
        initRestrictor:
        {
            try {
                JSONObject j = preferencesLoc.getJson("restrictor", new JSONObject());
                fenceRestrictor.enabled = j.optBoolean("enable", false);
                if (!fenceRestrictor.enabled) {
                    Logger.info("110153", "cloud enable is close");
                    break initRestrictor;
                }
                fenceRestrictor.url = j.optString("url", fenceRestrictor.url);
            } catch (Exception e) {
            }
            fenceRestrictor.looper = handler;
            PeriodicTask restrictorRequest = fenceRestrictor.networkRequest;
            // The restrictor's network request gets a 20000 ms interval but is left disabled here;
            // handleLocation sends it when a fix falls inside a restrictor fence.
            restrictorRequest.intervalMs = 20000;
            restrictorRequest.enabled = false;
            String restrictorUrl = T_2.m(new StringBuilder(), StringUtils.serverUrl, "/fences/restrictor");
            fenceRestrictor.fencesReady = false;
            fenceRestrictor.fenceUpdater = new FenceMatcher(fenceRestrictor, restrictorUrl, fenceRestrictor.looper);
        }
        // The drift detector shares this provider's algorithm engine and reports to
        // gpsUpdateListener; its request object carries the InsCallback.
        RequestOp requestHandler = this.gpsUpdateListener;
        InsDetector detector = new InsDetector();
        detector.algoRunning = false;
        ApsHolder insRequest = new ApsHolder();
        detector.algoRequest = insRequest;
        detector.records = new ArrayList<>();
        detector.lock = new ReentrantReadWriteLock();
        InsCallback insCallback = new InsCallback(detector, 19);
        detector.task = new GeoTask(detector, 27);
        detector.listener = requestHandler;
        detector.algoEngine = this.locationAlgo;
        insRequest.callback = insCallback;
        detector.handler = r0_2.c.a(handler, null);
        // Only platform 8 lets cloud config override the static keepAlgoDrift value.
        if (BuildConfig.platform == 8) {
            InsDetector.keepAlgoDrift = CloudConfig.store.getBoolean("KeepAlgoDrift", InsDetector.keepAlgoDrift);
        }
        this.insDetector = detector;
        // The fence detector shares the algorithm engine, and its downloader uses the same handler
        // that the detector uses for its network request.
        FenceDetector geofence = new FenceDetector();
        geofence.algoStarted = false;
        geofence.networkRequested = false;
        ApsHolder fenceRequest = new ApsHolder();
        geofence.algoRequest = fenceRequest;
        geofence.deviceName = "";
        geofence.confirmed = false;
        geofence.networkRequest = new LocationResultHandler(geofence);
        TaggedHolder fenceHandler = r0_2.c.a(handler, null);
        geofence.handler = fenceHandler;
        geofence.algoEngine = this.locationAlgo;
        FenceTarget fenceTarget = new FenceTarget();
        fenceTarget.index = new FenceIndex();
        String fenceUrl = T_2.m(new StringBuilder(), StringUtils.serverUrl, "/fences/gnss");
        fenceTarget.matcher = new FenceMatcher(fenceTarget, fenceUrl, handler);
        geofence.fenceTarget = fenceTarget;
        FenceDownloader fenceDownloader = new FenceDownloader();
        fenceDownloader.downloading = false;
        fenceDownloader.lastFile = "";
        fenceDownloader.handler = fenceHandler;
        geofence.fenceDownloader = fenceDownloader;
        fenceRequest.callback = new SimpleTask(geofence, 18);
        String mBrand = BuildConfig.getBrand();
        String mModel = BuildConfig.getModel();
        // deviceName stays empty unless both brand and model are non-empty; spaces in the brand
        // become hyphens, and brand and model are lowercased before both are passed to T_2.k.
        if (!StringUtils.isEmpty(mBrand) && !StringUtils.isEmpty(mModel)) {
            String brand = mBrand.replaceAll(" ", "-").toLowerCase();
            geofence.deviceName = T_2.k(mModel.toLowerCase(), ".", brand);
        }
        this.fenceDetector = geofence;
        this.gpsFilter = new GpsFilter();
        this.hmsRequest = new LockHolder(this);
        // These values hold until requestUpdates replaces the minimum time with minTimeMs; the
        // minimum distance of 0 is not changed anywhere in this class.
        this.locationManager.setMinTime(1000L);
        this.locationManager.setMinDistance(0.0);
        // Platform 12 stops here, so rtkLocator and hmsLocator stay null, no config listener is
        // added and keepAlgoSoft keeps its current value.
        if (BuildConfig.platform == 12) {
            return;
        }
        CloudConfig propertyPreferences = CloudConfig.store;
        // The soft RTK type defaults to a non-empty value, so the soft locator is created unless
        // cloud config supplies an empty string.
        String type = propertyPreferences.getString("rtk_type_soft", "amap");
        this.rtkScenes = propertyPreferences.getString("rtk_type_soft_scene", this.rtkScenes);
        if (!StringUtils.isEmpty(type)) {
            this.rtkLocator = new GnssSoftLocator();
            this.rtkLocator.listener = this.softRtkListener;
        }
        propertyPreferences.getBoolean("softrtk_expansion", true);
        if ("hms".equals(propertyPreferences.getString("rtk_type_sys", "")) && (StringUtils.isHuaweiDevice() || StringUtils.isHonorDevice())) {
            CursorPhase settings = new CursorPhase();
            settings.provider = this;
            settings.timeoutMs = 10000L;
            SoftRtkListener hmsListener = new SoftRtkListener(settings, 1);
            settings.stateListener = new GpsListener(settings, 2);
            // The registry may return null for key "9"; hmsLocator is still stored, but with the
            // 10000 ms timeout and no city list.
            BaseLocationComponent hmsComponent = LocatorRegistry.instance.get("9");
            settings.locator = hmsComponent;
            if (hmsComponent != null) {
                hmsComponent.listener = hmsListener;
                JSONObject jsonObject = CloudConfig.store.getJson("hms", new JSONObject());
                settings.timeoutMs = jsonObject.optLong("timeout", 10000L);
                // The city list is split on commas, so "a,b" gives two entries and an absent value
                // gives one empty string.
                settings.cities = jsonObject.optString("city", "").split(",");
            }
            this.hmsLocator = settings;
        }
        propertyPreferences.addListener(new ConfigListener(this), handler);
        // Static flag, so the value read here affects all providers.
        if (BuildConfig.platform == 8) {
            keepAlgoSoft = propertyPreferences.getBoolean("keepAlgoSoft", keepAlgoSoft);
        }
    }

    /**
     * Runs the whole per-fix pipeline; each stage either drops the fix with its own trace stage
     * and event code or hands it on, and only fixes that pass every stage are delivered and
     * restart the two delayed tasks.
     */
    public static void handleLocation(GnssLocationProvider locationProvider, AmapLocation location) {
        // When AmapLocation.h returns false, the fix is only logged: no counters, filters or
        // delivery.
        if (!AmapLocation.h(location)) {
            Logger.error("gpsloc", "gps loc is null");
            return;
        }

        CopyOnWriteArraySet listeners = CommandConfig.listeners;
        // Counts every accepted input fix, with a second counter in mode 5; the matching pair
        // after delivery counts fixes that survived the pipeline.
        ApsLocator.count(102207);

        switch (CommandConfig.mode) {
            case 5:
                ApsLocator.count(102307);
                break;
            default:
        }
        NmeaHub nmeaHub = NmeaHub.getInstance();
        nmeaHub.getClass();
        // Enrich low-accuracy GPS fixes with data from the latest NMEA GGA sentence
        nmeaCheck:
        {
            // Enrichment runs only after NmeaHub is initialized, for fixes whose field a equals
            // "gps", and not on devices that pass either vendor check.
            if (NmeaHub.initialized && location != null && "gps".equals(location.a) && !StringUtils.isHuaweiDevice()
                    && !StringUtils.isHonorDevice()) {
                // NMEA updates are requested while k exceeds 30 and removed once it is 30 or
                // below; hasListener keeps registration and removal from repeating.
                if (location.k > 30.0F) {
                    if (!nmeaHub.hasListener) {
                        LocationService locationService = r0_2.d.getLocationService();
                        NmeaSentenceCache consumer = (NmeaSentenceCache) nmeaHub.listener;
                        LooperHolder looper = (LooperHolder) nmeaHub.owner;
                        locationService.requestNmeaUpdates(consumer, looper);
                    }
                    nmeaHub.hasListener = true;
                } else {
                    if (nmeaHub.hasListener) {
                        LocationService locationService = r0_2.d.getLocationService();
                        NmeaSentenceCache consumer = (NmeaSentenceCache) nmeaHub.listener;
                        locationService.removeNmeaUpdates(consumer);
                    }
                    nmeaHub.hasListener = false;
                }
                // Right after registering, a fix with no GGA cached inside the time window takes
                // the tag 771 path below.
                if (nmeaHub.hasListener) {
                    String[] fields;
                    try {
                        NmeaSentenceCache sentenceCache = (NmeaSentenceCache) nmeaHub.listener;
                        long time = location.d;
                        // A cached GGA is used only when it is non-empty and within 1000 of field
                        // d: with d = 5000 and ggaTime = 4200 the gap is 800 and it is split, but
                        // with ggaTime = 3900 the gap is 1100 and fields stays null.
                        if (!StringUtils.isEmpty(sentenceCache.lastGga) && Math.abs(time - sentenceCache.ggaTime) <= 1000L) {
                            fields = sentenceCache.lastGga.split(",");
                        } else {
                            fields = null;
                        }
                        // At least nine fields are needed so that indexes 2 to 8 exist; a missing,
                        // stale or short sentence tags c with 771 and ends enrichment, which the
                        // strict filter uses later.
                        if (fields == null || fields.length < 9) {
                            location.c = 771;
                            break nmeaCheck;
                        }
                    } catch (Exception e) {
                        Logger.logException("LocationInsDetector", e);
                        break nmeaCheck;
                    }
                    try {
                        // Each field is parsed in its own try, so one malformed value skips only
                        // that enrichment; GGA fix quality 6 sets c to 770, 0 sets 769, and other
                        // qualities leave c unchanged.
                        int fixQuality = Integer.parseInt(fields[6]);
                        if (fixQuality == 6) {
                            location.c = 770;
                        } else if (fixQuality == 0) {
                            location.c = 769;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        int satelliteCount = Integer.parseInt(fields[7]);
                        // The GGA satellite count is written only when the fix holds none or a
                        // non-positive one, so an existing count wins.
                        if (location.d("satelliteCount", 0) <= 0) {
                            location.i("satelliteCount", satelliteCount);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // GGA field 8 is HDOP and replaces any earlier value whenever it parses.
                        location.i("hodp", Double.parseDouble(fields[8]));
                    } catch (Exception e) {
                    }
                    try {
                        // Fields 2 to 5 hold latitude, N/S, longitude and E/W per the GGA layout;
                        // the converted position is compared with the fix's f and g.
                        double rawLatitude = Double.parseDouble(fields[2]);
                        double latitude = NmeaHub.nmeaToDegrees(fields[3], rawLatitude);
                        double rawLongitude = Double.parseDouble(fields[4]);
                        double distance = StringUtils.distance(latitude, NmeaHub.nmeaToDegrees(fields[5], rawLongitude),
                                location.f, location.g);
                        // A gap of 100 or more is only reported, with the fix, both cached
                        // sentences and the gap to one decimal; the fix itself is neither changed
                        // nor dropped.
                        if (distance >= 100.0) {
                            ApsLocator.report(100816,
                                    new StringBuffer().append(StringUtils.locationToString(location)).append("#")
                                    .append(((NmeaSentenceCache) nmeaHub.listener).lastGga).append("#")
                                    .append(((NmeaSentenceCache) nmeaHub.listener).lastRmc).append("#")
                                    .append(String.format("%.1f", Double.valueOf(distance))).toString().getBytes());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Formatted once and reused by every drop event below, with the reason appended for filter
        // drops.
        String locationInfo = StringUtils.formatLocation(location, null);
        GpsFilter gpsListener = locationProvider.gpsFilter;
        gpsListener.getClass();
        // -1 means the fix passed all plausibility filters, otherwise the reason it was dropped
        int filterReason;
        // filterReason stays -1 for a null fix or while LocationDimHolder reports dim, which
        // bypasses every filter, including the no-movement one.
        if (location != null) {
            r0_2.d.c().getClass();
            if (!LocationDimHolder.INSTANCE.isLocationDim()) {
                if (!StringUtils.isHuaweiDevice() && !StringUtils.isHonorDevice()) {
                    // The accuracy and satellite filters are alternatives: when the accuracy
                    // filter applies, the satellite filter is not tried. Reason 2 drops any k of
                    // 1000 or more, so 1000.0 is dropped and 999.9 passes.
                    if (StringUtils.needsAccuracyFilter() && gpsListener.accuracyFilterEnabled) {
                        if (location.k >= 1000.0F) {
                            filterReason = 2;
                        } else {
                            filterReason = -1;
                        }
                    } else if (StringUtils.needsSatelliteFilter() && gpsListener.satelliteFilterEnabled) {
                        int satelliteCount = location.d("satelliteCount", 0);
                        // Reason 3 needs a satellite count of exactly 1 or 31, h equal to 0.0, and
                        // k either at least 40 or exactly 25, 29 or 30; k = 28 passes.
                        if ((satelliteCount == 1 || satelliteCount == 31) && location.h == 0.0) {
                            float accuracy = location.k;
                            if (accuracy >= 40.0F || accuracy == 25.0F || accuracy == 29.0F || accuracy == 30.0F) {
                                filterReason = 3;
                            } else {
                                filterReason = -1;
                            }
                        } else {
                            filterReason = -1;
                        }
                    } else {
                        filterReason = -1;
                    }
                } else if (location.c == 768) {
                    filterReason = 1;
                } else {
                    filterReason = -1;
                }
                // Strict checks run only when no earlier reason was found, and the first match
                // wins in the order 4, 5, 6, 7.
                if (gpsListener.strictFilterEnabled && filterReason == -1) {
                    int locationType = location.c;
                    // Tags 769 and 771 come from the NMEA step above: GGA fix quality 0 leads to
                    // reason 4, and a missing or stale GGA leads to reason 5 only when k also
                    // exceeds 1000.
                    if (locationType == 769) {
                        filterReason = 4;
                    } else if (locationType == 771 && location.k > 1000.0F) {
                        filterReason = 5;
                    } else if (location.d("satelliteCount", 0) == 0 && location.i == 0.0F && location.j == 0.0F) {
                        filterReason = 6;
                    } else {
                        // Reason 7 compares against lastFilteredLocation, which holds the last
                        // dropped fix, not the last delivered one; values are scaled by 1E7 and
                        // truncated, so 39.12345678 and 39.12345679 both become 391234567 and
                        // count as equal.
                        AmapLocation lastGPSLoc = gpsListener.lastFilteredLocation;
                        if (lastGPSLoc != null) {
                            int lastAccuracy = (int) (lastGPSLoc.k * 1E07F);
                            int lastLatitude = (int) (lastGPSLoc.f * 1E07);
                            int lastLongitude = (int) (lastGPSLoc.g * 1E07);
                            int accuracy = (int) (location.k * 1E07F);
                            int latitude = (int) (location.f * 1E07);
                            int longitude = (int) (location.g * 1E07);
                            if (lastAccuracy == accuracy && lastLatitude == latitude && lastLongitude == longitude) {
                                filterReason = 7;
                            }
                        }
                    }
                }
                // The no-movement filter is active only for a positive threshold, and it counts
                // repeats of the same six values while i is above 5.5.
                if (filterReason == -1) {
                    NoMovementFilter gNoMovement = gpsListener.noMovementFilter;
                    int threshold = gNoMovement.threshold;
                    if (threshold > 0) {
                        AmapLocation previous = (AmapLocation) gNoMovement.lastLocation;
                        float speed;
                        // Example with threshold 3: identical repeats after a stored fix bring
                        // count to 1, 2 and then 3; the third is dropped with reason 8 and logged,
                        // and a fourth is dropped without a log while lastLocation stays
                        // unchanged.
                        if (previous != null && (speed = location.i) > 5.5) {
                            if (location.f == previous.f && location.g == previous.g && location.k == previous.k
                                    && location.h == previous.h && speed == previous.i && location.j == previous.j) {
                                int count = gNoMovement.count + 1;
                                gNoMovement.count = count;
                                if (count >= threshold) {
                                    if (count == threshold) {
                                        Logger.warn("gpsloc",
                                                "gnss-nomove filter:" + gNoMovement.count + "#" + (int) (location.f * 1E06) + "#"
                                                + (int) (location.g * 1E06));
                                    }
                                    ApsLocator.count(102410);
                                    filterReason = 8;
                                } else {
                                    gNoMovement.lastLocation = location;
                                }
                            } else {
                                // A fix with differing values only replaces lastLocation and keeps
                                // the running count.
                                gNoMovement.lastLocation = location;
                            }
                        } else {
                            // A missing previous fix or an i of 5.5 or less resets the count;
                            // recovery is logged only if the count had gone past the threshold.
                            if (gNoMovement.count > threshold) {
                                Logger.warn("gpsloc", "gnss-nomove recover");
                            }
                            gNoMovement.count = 0;
                            gNoMovement.lastLocation = location;
                        }
                    }
                }
                // Only dropped fixes are remembered here, and this is what reason 7 compares with.
                if (filterReason != -1) {
                    gpsListener.lastFilteredLocation = location;
                }
            } else {
                filterReason = -1;
            }
        } else {
            filterReason = -1;
        }

        // Filter drops trace stage 1 and report the formatted fix followed by # and the reason
        // number.
        if (filterReason != -1) {
            LocationTrace.record(1, 1, true);
            ApsLocator.count(100261);
            ApsLocator.reportEvent(110102, (locationInfo + "#" + filterReason).getBytes());
        } else {
            RestrictorHub restrictor = RestrictorHub.getInstance();
            // 1: dropped by a restrictor fence, 3: waiting for a network fix, 2: not restricted
            int restrictResult;
            // The labeled blocks turn the loop exits into a result: breaking networkPending gives
            // 3, breaking inNetworkFence gives 1, and breaking notInFence cancels any pending
            // network request and gives 2.
            restrictCheck:
            {
                if (restrictor.enabled) {
                    SensorListenerTask restrictorSDK = restrictor.fenceUpdater;
                    if (restrictorSDK != null) {
                        // While the restrictor is enabled, the fence updater sees every fix that
                        // passed the filters, even before the fences are ready.
                        restrictorSDK.updateLocation(location);
                    }
                    if (restrictor.fencesReady && location != null) {
                        notInFence:
                        {
                            inNetworkFence:
                            {
                                networkPending:
                                {
                                    try {
                                        // The read lock guards both fence lists and is released in
                                        // the finally block on every labeled break.
                                        restrictor.lock.readLock().lock();
                                        for (int i = 0; i < restrictor.fences.size(); i++) {
                                            // Index i pairs a restrictor fence with the network
                                            // fence at the same position in networkFences.
                                            if (((FenceEntry) restrictor.fences.get(i)).contains(location.f, location.g)) {
                                                if (restrictor.lastLocation != null) {
                                                    r0_2.f.getClass();
                                                    // A network fix younger than 30000 ms decides the
                                                    // case: inside the paired network fence the GPS fix
                                                    // is dropped with result 1, otherwise the scan moves
                                                    // on to the next fence.
                                                    if (SystemClock.elapsedRealtime() - restrictor.lastTime < 30000L) {
                                                        if (restrictor.networkFences.size() > i) {
                                                            GeoFence networkFence = (FenceEntry) restrictor.networkFences.get(i);
                                                            AmapLocation networkLocation = restrictor.lastLocation;
                                                            if (networkFence.contains(networkLocation.f, networkLocation.g)) {
                                                                ApsLocator.report(100771,
                                                                        ((FenceEntry) restrictor.networkFences.get(i)).info.getBytes());
                                                                break inNetworkFence;
                                                            }
                                                        }
                                                        continue;
                                                    }
                                                }
                                                // With no recent network fix, the first hit sends a
                                                // network request and gives 3; later hits while it
                                                // is outstanding only log the age in whole seconds,
                                                // e.g. 45000 ms logs 45.
                                                if (!restrictor.networkRequesting) {
                                                    restrictor.networkRequesting = true;
                                                    Logger.info("gnssres", "gps in fence request network");
                                                    r0_2.i.sendRequest(restrictor.networkRequest, false, restrictor.looper);
                                                    break networkPending;
                                                }
                                                r0_2.f.getClass();
                                                Logger.info("gnssres",
                                                        "network unavailable:"
                                                        + (SystemClock.elapsedRealtime() - restrictor.lastTime) / 1000L);
                                                break networkPending;
                                            }
                                        }
                                        // Reached when no fence contains the fix, or when every
                                        // containing fence was cleared by a recent network fix
                                        // outside its pair or had no paired entry.
                                        break notInFence;
                                    } finally {
                                        restrictor.lock.readLock().unlock();
                                    }
                                }
                                restrictResult = 3;
                                break restrictCheck;
                            }
                            restrictResult = 1;
                            break restrictCheck;
                        }
                        // Leaving all fences cancels the outstanding network request and clears
                        // the flag, so a later fence hit can send it again.
                        if (restrictor.networkRequesting) {
                            r0_2.i.removeRequest(restrictor.networkRequest);
                            Logger.info("gnssres", "removeUpdatesGnssRestrictor");
                            restrictor.networkRequesting = false;
                        }
                    }
                }
                // Also reached when the restrictor is disabled, its fences are not ready or the
                // fix is null.
                restrictResult = 2;
            }

            // Result 1 drops the fix with trace stage 2; results 2 and 3 both continue, and 3 only
            // changes the final trace stage.
            if (restrictResult == 1) {
                LocationTrace.record(1, 2, true);
                ApsLocator.reportEvent(110100, locationInfo.getBytes());
            } else {
                // The engine gets the fix with wall-clock and elapsed timestamps before the fence
                // stage, so fixes later dropped by a fence still reach the algorithm dispatcher.
                AlgoEngine algoEngine = locationProvider.locationAlgo;
                algoEngine.lastGpsLocation = location;
                r0_2.f.getClass();
                algoEngine.lastGpsTime = System.currentTimeMillis();
                r0_2.f.getClass();
                algoEngine.lastGpsElapsed = SystemClock.elapsedRealtime();
                AlgoResultDispatcher resultDispatcher = algoEngine.dispatcher;
                if (resultDispatcher != null) {
                    TaggedHolder dispatchHandler = resultDispatcher.handler;
                    if (dispatchHandler != null) {
                        dispatchHandler.post(new TaskRun(21, resultDispatcher, location, false));
                    }
                }

                FenceDetector fenceDetector = locationProvider.fenceDetector;
                fenceDetector.getClass();
                // 1: dropped inside a confirmed fence, 3: inside a fence without data, 2: not in a fence
                int fenceResult;
                // fenceResult uses the same codes: 1 drops the fix with trace stage 3, 3 continues
                // but marks the trace, and 2 continues normally.
                fenceCheck:
                {
                    // Fence checks need AlgoConfig.fenceEnabled, SDK level 26 or higher and a
                    // non-null fix; otherwise the result is 2.
                    if (AlgoConfig.fenceEnabled && BuildConfig.sdkInt() >= 26 && location != null) {
                        FenceTarget fenceTarget = fenceDetector.fenceTarget;
                        FenceIndex fenceIndex = (FenceIndex) fenceTarget.index;
                        ((FenceMatcher) fenceTarget.matcher).updateLocation(location);
                        // Index states 2 and 3 count as inside a fence; any other state clears
                        // inFence and the entry time and stops the fence algorithm.
                        int matchState = fenceIndex.locate(location.f, location.g);
                        if (matchState != 2 && matchState != 3) {
                            fenceTarget.inFence = false;
                            fenceDetector.enterTimeMs = 0L;
                            fenceDetector.stopAlgo();
                            fenceResult = 2;
                        } else if (!fenceTarget.inFence) {
                            fenceTarget.fence = (RequestEntry) fenceIndex.currentFence;
                            // File names join the fence name and deviceName, e.g. fence "abc" with
                            // deviceName "d" gives "abc.d", and the URL prefix plus "abc.d.txt".
                            String fileName = ((RequestEntry) fenceDetector.fenceTarget.fence).name + "." + fenceDetector.deviceName;
                            FenceDownloader downloader = fenceDetector.fenceDownloader;
                            String fenceName = ((RequestEntry) fenceDetector.fenceTarget.fence).name;
                            // Mode 0 downloads whenever no download is running; other modes also
                            // skip it when lastFile already equals the full file name or the bare
                            // fence name.
                            if ((AlgoConfig.fenceMode == 0
                                    || !fileName.equals((String) downloader.lastFile) && !fenceName.equals((String) downloader.lastFile))
                                    && !downloader.downloading) {
                                downloader.downloading = true;
                                HttpRequest request = new HttpRequest();
                                request.url = AlgoConfig.fenceUrlPrefix + fileName + ".txt";
                                request.addHeader("Referer", "www.amap.com");
                                Downloader httpDownloader = Downloader.getInstance();
                                FenceDownloadTask downloadTask = new FenceDownloadTask(downloader, fileName, fenceName, request);
                                httpDownloader.getClass();
                                TaskExecutor.execute(new TaskRun(2, downloadTask, request));
                            }
                            fenceDetector.fenceDownloader.getClass();
                            int fenceMode = AlgoConfig.fenceMode;
                            // Only modes 1 and 2 run the confirmation algorithm; other modes give
                            // 2 after the download step.
                            if (fenceMode != 2 && fenceMode != 1) {
                                fenceResult = 2;
                            } else {
                                // An unconfirmed fence entered longer ago than
                                // fenceConfirmTimeoutMs gives up: the algorithm stops and inFence
                                // is set, so later fixes in this fence pass with 2 until a fix
                                // leaves it.
                                if (!fenceDetector.confirmed && fenceDetector.enterTimeMs != 0L) {
                                    r0_2.f.getClass();
                                    if (System.currentTimeMillis() - fenceDetector.enterTimeMs > AlgoConfig.fenceConfirmTimeoutMs) {
                                        fenceDetector.stopAlgo();
                                        fenceDetector.fenceTarget.inFence = true;
                                        fenceResult = 2;
                                        break fenceCheck;
                                    }
                                }
                                // The algorithm starts once per entry: confirmation is cleared,
                                // the entry time recorded, and the fence id, version and name are
                                // sent with command 2 if the engine is initialized.
                                if (!fenceDetector.algoStarted) {
                                    fenceDetector.confirmed = false;
                                    r0_2.f.getClass();
                                    fenceDetector.enterTimeMs = System.currentTimeMillis();
                                    ApsHolder algoRequest = fenceDetector.algoRequest;
                                    RequestEntry fenceEntry = (RequestEntry) fenceDetector.fenceTarget.fence;
                                    algoRequest.id = fenceEntry.id;
                                    algoRequest.version = fenceEntry.version;
                                    algoRequest.name = fenceEntry.name;
                                    AlgoEngine fenceAlgo = fenceDetector.algoEngine;
                                    if (fenceAlgo != null && fenceAlgo.initialized) {
                                        fenceAlgo.sendCommand(2, 0, algoRequest);
                                    }
                                }
                                fenceDetector.algoStarted = true;
                                boolean confirmed = fenceDetector.confirmed;
                                // A confirmed fence retags any fix not already tagged 768 as 772.
                                if (confirmed && location.c != 768) {
                                    location.c = 772;
                                }
                                RequestEntry currentFence = (RequestEntry) fenceDetector.fenceTarget.fence;
                                // A fence without data gives 3 whether or not it is confirmed, and
                                // sends a 3000 ms network request only while networkRequested is
                                // false.
                                if (!currentFence.hasData) {
                                    if (!fenceDetector.networkRequested && fenceDetector.handler != null) {
                                        PeriodicTask networkRequest = fenceDetector.networkRequest;
                                        networkRequest.intervalMs = 3000;
                                        networkRequest.enabled = true;
                                        r0_2.i.sendRequest(fenceDetector.networkRequest, false,
                                                (LooperHolder) fenceDetector.handler.extra);
                                        fenceDetector.networkRequested = true;
                                    }
                                    fenceResult = 3;
                                } else {
                                    // With data, a confirmed fence reports and drops the fix with
                                    // 1, while an unconfirmed one passes it with 3.
                                    if (confirmed) {
                                        ApsLocator.report(100772, currentFence.reportInfo.getBytes());
                                    }
                                    if (fenceDetector.confirmed) {
                                        fenceResult = 1;
                                    } else {
                                        fenceResult = 3;
                                    }
                                }
                            }
                        } else {
                            fenceDetector.enterTimeMs = 0L;
                            fenceDetector.stopAlgo();
                            fenceResult = 2;
                        }
                    } else {
                        fenceResult = 2;
                    }
                }

                if (fenceResult == 1) {
                    LocationTrace.record(1, 3, true);
                    ApsLocator.reportEvent(110101, locationInfo.getBytes());
                } else {
                    // The shared listener receives the fix before the network cross-check, so it
                    // also sees fixes that the cross-check drops below.
                    LocationCallback consumer = (LocationCallback) SharedInstance.getInstance().listener;
                    if (consumer != null) {
                        consumer.onLocationChanged(location);
                    }

                    LockHolder hmsRequest = locationProvider.hmsRequest;
                    // The cross-check needs a "gps" fix, no offline flag, connection type 1 and a
                    // signal strength of at least 80; failing any of these stops the periodic
                    // request.
                    if (hmsRequest.enabled) {
                        if (location != null && "gps".equals(location.a) && !CommandConfig.offline
                                && CommandConfig.connectionType == 1 && CommandConfig.signalStrength >= 80) {
                            ApsLocator.count(102136);
                            // The periodic network request is sent once with a 5000 ms interval
                            // and stays outstanding until stop is called.
                            if (!hmsRequest.requesting) {
                                PeriodicTask request = (LocationResultHandler) hmsRequest.request;
                                request.intervalMs = 5000;
                                request.enabled = true;
                                r0_2.i.sendRequest((LocationResultHandler) hmsRequest.request, false,
                                        ((GnssLocationProvider) hmsRequest.provider).context);
                                hmsRequest.requesting = true;
                            }
                            // Only a network fix at most 5000 old, with result code "-1" and type
                            // "7", is compared; in that case missing Wi-Fi info or a SIM that is
                            // not ready stops the request.
                            if ((CachedAmapLocation) hmsRequest.lastNetworkLocation != null) {
                                r0_2.f.getClass();
                                long currentTimeMillis = System.currentTimeMillis();
                                CachedAmapLocation networkLocation = (CachedAmapLocation) hmsRequest.lastNetworkLocation;
                                if (currentTimeMillis - networkLocation.d <= 5000L) {
                                    String resultCode = networkLocation.resultCode;
                                    String locationType = networkLocation.locationType;
                                    if ("-1".equals(resultCode) && "7".equals(locationType)) {
                                        r0_2.d.f().getClass();
                                        if (ListHolder.INSTANCE.getWifiInfo() != null) {
                                            r0_2.d.e().getClass();
                                            if (PhoneInfoHolder.INSTANCE.isSimReady()) {
                                                AmapLocation lastNetworkFix = (CachedAmapLocation) hmsRequest.lastNetworkLocation;
                                                // A GPS fix 50 or more away from that network fix is
                                                // dropped with trace stage 5: 80 away is dropped, 30
                                                // away continues.
                                                if (!(StringUtils.distance(lastNetworkFix.f, lastNetworkFix.g, location.f,
                                                        location.g) < 50.0)) {
                                                    ApsLocator.count(102137);
                                                    LocationTrace.record(1, 5, true);
                                                    // This return skips the final trace, delivery, cache
                                                    // upload and the rescheduling of both delayed tasks.
                                                    return;
                                                }
                                            } else {
                                                hmsRequest.stop();
                                            }
                                        } else {
                                            hmsRequest.stop();
                                        }
                                    }
                                }
                            }
                        } else {
                            hmsRequest.stop();
                        }
                    }

                    // Fixes marked 3 by the restrictor or fence stage trace as stage 3 instead of
                    // 2.
                    if (restrictResult != 3 && fenceResult != 3) {
                        LocationTrace.record(2, -1, true);
                    } else {
                        LocationTrace.record(3, -1, true);
                    }
                    // Delivery order is: loss monitor stopped, drift detector fed, base class
                    // notified, counters bumped, then the singleton dispatcher.
                    locationProvider.cacheManager.stop();
                    locationProvider.insDetector.onLocation(location);
                    locationProvider.onLocationChanged(location);
                    CopyOnWriteArraySet stateListeners = CommandConfig.listeners;
                    ApsLocator.count(102208);
                    if (CommandConfig.mode == 5) {
                        ApsLocator.count(102308);
                    }
                    LocationDispatcher.getInstance().dispatch(location);
                    ApsLocator.count(106);
                    // Cache uploads need cacheEnabled and a fix that passes AmapLocation.h.
                    if (locationProvider.cacheEnabled && AmapLocation.h(location)) {
                        location.getClass();
                        // With the two timeouts equal, as by default, uploads are skipped when i
                        // times 3.6 exceeds 100 or k exceeds 20: i = 30 gives 108 and is skipped,
                        // while i = 20 with k = 10 passes.
                        if (locationProvider.fenceTimeoutMs != locationProvider.cacheTimeoutMs
                                || !(location.i * 3.6F > 100.0F) && !(location.k > 20.0F)) {
                            r0_2.f.getClass();
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            AmapLocation lastNetworkLocation = r0_2.i.getLastLocation();
                            // lastFenceDistance is refreshed only from a network fix whose e
                            // divided by 1000 lies within 3000 of elapsedRealtime; otherwise the
                            // previous distance is reused.
                            if (lastNetworkLocation != null && elapsedRealtime - lastNetworkLocation.e / 1000L < 3000L) {
                                locationProvider.lastFenceDistance = (int) StringUtils.distance(lastNetworkLocation.f,
                                        lastNetworkLocation.g, location.f, location.g);
                            }
                            // Uploads are spaced by fenceTimeoutMs of elapsed time, so with 300000
                            // a fix 200000 ms after the last upload is skipped.
                            if (elapsedRealtime - locationProvider.lastCacheTimeMs >= locationProvider.fenceTimeoutMs) {
                                locationProvider.lastCacheTimeMs = elapsedRealtime;
                                locationProvider.cacheUploadTask.enabled = true;
                                HashMap map = new HashMap<>();
                                String latitude = String.format("%.6f", Double.valueOf(location.f));
                                String longitude = String.format("%.6f", Double.valueOf(location.g));
                                String speed = String.format("%.1f", Float.valueOf(location.i));
                                String accuracy = String.format("%.1f", Float.valueOf(location.k));
                                r0_2.f.getClass();
                                // The record joins six-decimal f and g, one-decimal i and k, the
                                // whole seconds from d to now, a fixed 2 and lastFenceDistance
                                // with #, e.g. "39.123456#116.123456#3.5#12.0#4#2#15".
                                map.put("gpscache",
                                        latitude + "#" + longitude + "#" + speed + "#" + accuracy + "#"
                                        + (System.currentTimeMillis() - location.d) / 1000L + "#2#"
                                        + locationProvider.lastFenceDistance);
                                NetworkLocationClient networkClient = r0_2.i;
                                PeriodicTask uploadTask = locationProvider.cacheUploadTask;
                                LooperHolder looper = locationProvider.context;
                                networkClient.getClass();
                                // The record is put into the static RequestParams.extras map
                                // before the upload task is sent with interval 0.
                                RequestParams.extras.putAll(map);
                                uploadTask.enabled = true;
                                uploadTask.intervalMs = 0;
                                networkClient.sendRequest(uploadTask, false, looper);
                            }
                        }
                    }
                    // Unless keepAlgoSoft is set, each delivered fix stops a running drift
                    // algorithm with command 3,1 and clears algoRunning.
                    if (!keepAlgoSoft) {
                        InsDetector insDetector = locationProvider.insDetector;
                        if (!AlgoConfig.driftAlgoEnabled) {
                            insDetector.getClass();
                        } else {
                            if (insDetector.algoRunning) {
                                AlgoEngine insAlgo = insDetector.algoEngine;
                                if (insAlgo != null && insAlgo.initialized) {
                                    insAlgo.sendCommand(3, 1, null);
                                }
                            }
                            insDetector.algoRunning = false;
                        }
                    }
                    // Removing before re-posting restarts both delays from this fix; dropped fixes
                    // never reach this point, so they do not restart them.
                    locationProvider.locationClient.removeCallbacks(locationProvider.gpsIntervalListener);
                    locationProvider.locationClient.postDelayed(locationProvider.gpsIntervalListener, locationProvider.gpsIntervalMs);
                    locationProvider.locationClient.removeCallbacks(locationProvider.gpsFenceListener);
                    locationProvider.locationClient.postDelayed(locationProvider.gpsFenceListener, locationProvider.gpsMinDistanceMs);
                }
            }
        }
    }

    @Override
    public final boolean isRunning() {
        return this.running;
    }

    @Override
    public final void requestUpdates() {
        try {
            // The minimum time comes from minTimeMs on each request, replacing the 1000 ms set in
            // the constructor.
            this.locationManager.setMinTime(this.minTimeMs);
            LocationService dispatcher = r0_2.d.getLocationService();
            RequestOp callbackWrapper = this.locationManager;
            LooperHolder looper = this.context;
            dispatcher.addLocationListener(callbackWrapper, looper);
            LocationService locationService = r0_2.d.getLocationService();
            SatelliteCallback intervalCallback = this.networkListener;
            // Satellite status arrives on locationClient's looper, while location updates use the
            // provider's own looper.
            LooperHolder clientLooper = (LooperHolder) this.locationClient.extra;
            locationService.addSatelliteListener(intervalCallback, clientLooper);
            InsDetector insDetector = this.insDetector;
            // Command 2,3 starts the drift detector's algorithm only when the engine is
            // initialized; removeUpdates sends 3,3.
            if (!AlgoConfig.insAlgoEnabled) {
                insDetector.getClass();
            } else {
                AlgoEngine algoEngine = insDetector.algoEngine;
                ApsHolder apsHolder = insDetector.algoRequest;
                if (algoEngine.initialized) {
                    algoEngine.sendCommand(2, 3, apsHolder);
                }
            }

            Logger.info("gpsloc", "req gps update");
            TaggedHolder taggedHolder = this.locationClient;
            taggedHolder.removeCallbacks(this.gpsIntervalListener);
            taggedHolder.postDelayed(this.gpsIntervalListener, this.gpsIntervalMs);
            taggedHolder.removeCallbacks(this.gpsFenceListener);
            // keepAlgoSoft shortens only this first fence task delay to 100 ms; handleLocation
            // always uses gpsMinDistanceMs.
            taggedHolder.postDelayed(this.gpsFenceListener, keepAlgoSoft ? 100L : this.gpsMinDistanceMs);
            // Command 0,0 starts the shared engine when the track or drift algorithm is enabled;
            // removeUpdates sends 1,0 without that condition.
            if (AlgoConfig.trackAlgoEnabled || AlgoConfig.driftAlgoEnabled) {
                AlgoEngine algoEngine = this.locationAlgo;
                if (algoEngine != null && algoEngine.initialized) {
                    algoEngine.sendCommand(0, 0, null);
                }
            }

            GpsListener gpsListener = this.gpsListener;
            // Added to a set, so repeated requests add no duplicates; removeUpdates takes it out.
            CommandConfig.listeners.add(gpsListener);
            NoMovementFilter gNoMovement = this.gpsFilter.noMovementFilter;
            // The no-movement state is cleared on each request, so repeats from an earlier session
            // do not count toward the threshold.
            if (gNoMovement.threshold > 0) {
                gNoMovement.lastLocation = null;
                gNoMovement.count = 0;
            }

            // Scene matching relies on the delimiters: with "#5#1#2#", mode 1 matches "#1#" but
            // mode 12 does not, even though both digits appear.
            int scene = CommandConfig.mode;
            boolean inScene = this.rtkScenes.contains("#" + scene + "#");
            if (inScene) {
                BaseLocationComponent rtkLocator = this.rtkLocator;
                if (rtkLocator != null) {
                    rtkLocator.start();
                }
            }
            Logger.info("gpsloc", "rtk is in scene:" + CommandConfig.mode + "," + inScene);
        } catch (Exception e) {
            Logger.logError(e, "gpsloc", "gps request error:");
        }
    }

    @Override
    public final void removeUpdates() {
        try {
            GpsListener listener = this.gpsListener;
            CommandConfig.listeners.remove(listener);
            TaggedHolder taggedHolder = this.locationClient;
            taggedHolder.removeCallbacks(this.gpsIntervalListener);
            taggedHolder.removeCallbacks(this.gpsFenceListener);
            // The loss monitor is stopped here as well as on each delivered fix.
            this.cacheManager.stop();
            InsDetector insDetector = this.insDetector;
            // The same drift stop as at the end of handleLocation, but it runs regardless of
            // keepAlgoSoft.
            if (!AlgoConfig.driftAlgoEnabled) {
                insDetector.getClass();
            } else {
                if (insDetector.algoRunning) {
                    AlgoEngine algoEngine = insDetector.algoEngine;
                    if (algoEngine != null && algoEngine.initialized) {
                        algoEngine.sendCommand(3, 1, null);
                    }
                }
                insDetector.algoRunning = false;
            }

            LocationService locationService = r0_2.d.getLocationService();
            SatelliteCallback statusCallback = this.networkListener;
            locationService.removeSatelliteListener(statusCallback);
            AlgoEngine locationAlgo = this.locationAlgo;
            // Command 1,0 stops the shared engine and pairs with 0,0 in requestUpdates.
            if (locationAlgo != null && locationAlgo.initialized) {
                locationAlgo.sendCommand(1, 0, null);
            }

            locationService = r0_2.d.getLocationService();
            RequestOp updateListener = this.locationManager;
            locationService.removeLocationListener(updateListener);
            insDetector = this.insDetector;
            if (!AlgoConfig.insAlgoEnabled) {
                insDetector.getClass();
            } else {
                AlgoEngine algoEngine = insDetector.algoEngine;
                if (algoEngine.initialized) {
                    algoEngine.sendCommand(3, 3, null);
                }
            }

            Logger.info("gpsloc", "remove gps update");
            // The soft RTK locator is stopped whenever it exists, even if the scene check kept it
            // from starting.
            BaseLocationComponent rtkLocator = this.rtkLocator;
            if (rtkLocator != null) {
                rtkLocator.stop();
                Logger.info("gpsloc", "remove rkt update");
            }

            CursorPhase hmsLocator = this.hmsLocator;
            if (hmsLocator != null) {
                // The system RTK locator is torn down only when it was started: its state listener
                // leaves CommandConfig.listeners, and active and started are cleared.
                if (hmsLocator.started) {
                    hmsLocator.active = false;
                    BaseLocationComponent locator = (BaseLocationComponent) hmsLocator.locator;
                    if (locator != null) {
                        locator.stop();
                    }
                    GpsListener stateListener = (GpsListener) hmsLocator.stateListener;
                    CommandConfig.listeners.remove(stateListener);
                    hmsLocator.started = false;
                }
                Logger.info("gpsloc", "remove hms update");
            }

            // NMEA updates requested in handleLocation are removed here, and hasListener is
            // cleared in every case, so the next fix with k above 30 registers again.
            NmeaHub nmeaHub = NmeaHub.getInstance();
            if (nmeaHub.hasListener) {
                LocationService nmeaService = r0_2.d.getLocationService();
                NmeaSentenceCache sentenceCache = (NmeaSentenceCache) nmeaHub.listener;
                nmeaService.removeNmeaUpdates(sentenceCache);
            }

            nmeaHub.hasListener = false;
            // Stops the periodic network cross-check request.
            this.hmsRequest.stop();
        } catch (Exception e) {
            Logger.logError(e, "gpsloc", "gps remove error:");
        }
    }
}

package app.tasks;

import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import api.ApiClient;

import autoscroll.AutoScroller;
import autoscroll.ScrollAnimator;

import ble.BleScanHelper;
import ble.BleScanner;

import cache.CacheEntry;
import cache.CacheRecord;
import cache.ReportBuffer;

import callback.ResponseHandler;

import client.ClientCallback;

import collect.CollectionManager;
import collect.TaskHolder;

import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.f0_2;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import com.loc.t0_2;

import config.CloudConfig;

import connection.ConnectionHandler;
import connection.ConnectionManager;
import connection.JsonArray;

import crypto.CryptoUtil;

import app.config.BuildConfig;

import app.sensor.ListHolder;
import app.sensor.LocationDimHolder;
import wifisource.WifiSource;
import state.SystemStateProvider;

import app.dispatch.TaggedDispatcher;

import estimator.Estimator;
import estimator.EstimatorComparator;
import estimator.EstimatorStore;
import dispatch.LocationDispatcher;

import event.EventReporter;

import androidx.fragment.app.FragmentController;

import app.gnssdata.GnssSatellite;

import gnssstate.GnssMonitor;

import guard.GuardStatus;
import guard.LocationGuarder;

import app.gnss3.EphemerisLoader;
import app.gnss3.LocationCallback;
import app.gnss3.GnssClockCallback;
import app.gnss3.IodDiscern;
import app.gnss3.IodDiscerner;
import app.gnss3.LocationResultHandler;
import app.gnss3.LocationTimer;
import app.gnss3.SharedInstance;
import app.gnss3.SatelliteCallback;
import app.hardware.PhoneState;
import app.callbacks.SignalCallback;
import app.media.worker.LooperHolder;
import app.signal.SignalWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.json.JsonString;


import logging.Logger;

import motion.MotionMonitor;

import http.HttpRequest;


import nlp.JsonNull;
import nlp.PendingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import recorder.Recorder;

import registry.NotificationRegistry;

import report.RecordWriter;

import request.LocationRequest;

import com.google.android.gms.common.api.Status;

import retry.RetryCounter;

import app.runtime.AgentSession;
import app.runtime.ProcessLifecycleHandler;
import app.runtime.RuntimeSupport;
import app.runtime.RuntimeTask;



import sdk.LocationSdk;

import session.LocationSession;

import snapshot.LocationSnapshot;

import stat.StatRecorder;

import state.LocationSourceState;
import state.NetworkState;

import status.RequestStatus;

import trace.TraceManager;
import trace.Uploader;

import track.TrackPoint;

import tracking.LocationTracker;

import upload.UploadManager;
import upload.UploadScheduler;

import util.Codec;
import util.CommonUtil;

import view.ViewSupport;

import android.view.View;

import worker.FenceTask;
import app.media.worker.WorkHandler;

/**
 * Runnable that performs one of several background jobs, chosen by its task type.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run(). Each branch casts target to its own type, so the type and the
     * target must match or run() fails with a ClassCastException. Any value not listed, including
     * negatives, falls to the PhoneState branch.
     */
    public final int taskType;
    public final Object target;

    /**
     * The source array is not kept, and this task is always type 22.
     */
    public BackgroundTask(JsonArray source, ClientCallback callback) {
        taskType = 22;
        target = callback;
    }

    public BackgroundTask(Object target, int taskType) {
        this.taskType = taskType;
        this.target = target;
    }

    /**
     * The second argument is ignored, and this task is always type 1.
     */
    public BackgroundTask(JsonString holder, int unusedType) {
        taskType = 1;
        target = holder;
    }

    private final void requestModelUpdate() {
        // Target must be a LocationTimer here. Any throwable while building or posting the request
        // clears its running flag. On success the flag is left as it is, and the reply goes to
        // ResponseHandler mode 17.
        try {
            HttpRequest request = new HttpRequest();
            request.addHeader("Content-Type", "application/octet-stream");
            request.finishHeaders();
            request.url = "https://model-data.example/model/get";
            JSONObject common = new JSONObject();
            common.put("adiu", BuildConfig.getAdiu());
            common.put("oaid", BuildConfig.getOaid());
            common.put("diu", "");
            common.put("utdid", BuildConfig.getUtdid());
            common.put("brand", BuildConfig.getBrand());
            common.put("model", BuildConfig.getModel());
            common.put("brand", BuildConfig.getManufacturer());
            common.put("osVer", BuildConfig.getOsVersion());
            common.put("productVer", BuildConfig.getProductVersion());
            common.put("productName", BuildConfig.getProductName());
            common.put("adcode", BuildConfig.getAdcode());
            JSONObject algorithm = new JSONObject();
            algorithm.put("name", "gnss_cn0_model");
            algorithm.put("version", "1.0.00");
            JSONArray algorithms = new JSONArray();
            algorithms.put(algorithm);
            JSONObject modelVersion = new JSONObject();
            modelVersion.put("algName", "gnss_cn0_model");
            // The stored model eTag is sent as the version. When none is stored, the version falls
            // back to an empty string.
            modelVersion.put("version", r0_2.m("model_eTag_gnss_cn0_model", ""));
            JSONArray modelVersions = new JSONArray();
            modelVersions.put(modelVersion);
            JSONObject area = new JSONObject();
            area.put("id", 0);
            area.put("modelVersionList", modelVersions);
            JSONArray areas = new JSONArray();
            areas.put(area);
            JSONObject body = new JSONObject();
            body.put("license", "YOUR_LICENSE_KEY");
            body.put("common", common);
            body.put("algorithmList", algorithms);
            body.put("areaLevel", 3);
            body.put("areaList", areas);
            request.body = body.toString().getBytes();
            r0_2.k().post(request, new ResponseHandler(this, 17));
            return;
        } catch (Throwable e) {
            ((LocationTimer) target).running = false;
            Logger.error("ModelLoader", e);
            return;
        }
    }

    private final void applyTraceSwitches() {
        TraceManager manager = (TraceManager) target;
        // Any exception ends this method silently, so a failure part way through leaves the
        // key-log uploader's settings unchanged.
        try {
            boolean traceOpen = manager.getConfig().getBoolean("is_trace_open", false);
            Uploader wifiUploader = manager.wifiUploader;
            if (!traceOpen) {
                long feedbackTime;
                try {
                    // A missing or unreadable feedbackTime reads as 0, which lies far more than
                    // three days back, so it never opens the window. The limit 259200000 ms is 3 ×
                    // 24 × 3600 × 1000.
                    feedbackTime = r0_2.i().getLong("feedbackTime");
                } catch (Exception e) {
                    feedbackTime = 0L;
                }
                // feedback given within the last three days also enables the upload
                if (System.currentTimeMillis() - feedbackTime < 259200000L) {
                    traceOpen = true;
                }
            }
            if (wifiUploader != null) {
                JSONObject settings = new JSONObject();
                try {
                    settings.put("enableUploadWifi", traceOpen);
                } catch (JSONException e) {}
                if (settings.length() != 0) {
                    // The whole settings object is swapped under the uploader's lock instead of
                    // being edited in place. A reader holding the lock sees either the old object
                    // or the new one.
                    synchronized (wifiUploader.lock) {
                        wifiUploader.settings = settings;
                    }
                }
            }
            // The key-log uploader follows the config switch alone. The recent-feedback window
            // above applies only to the Wi-Fi uploader.
            boolean keyLogSwitch = manager.getConfig().getBoolean("is_key_log_switch", false);
            Uploader keyLogUploader = manager.keyLogUploader;
            if (keyLogUploader != null) {
                JSONObject settings = new JSONObject();
                try {
                    settings.put("enableUploadWifi", keyLogSwitch);
                } catch (JSONException e) {}
                if (settings.length() != 0) {
                    synchronized (keyLogUploader.lock) {
                        keyLogUploader.settings = settings;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Type 24. Writes the store's CacheEntry map to its cache file when dirty, then re-arms itself
     * every 60 s while the store is enabled. Disabling the store ends the chain.
     */
    private final void flushCacheEntries() {
        EstimatorStore store = (EstimatorStore) target;
        if (store.enabled) {
            if (store.dirty) {
                long capacity = store.getCapacity();
                ConcurrentHashMap entries = store.entries;
                // A capacity of 0 or less skips both expiry and trimming, so every entry is
                // written.
                if (capacity > 0L) {
                    entries.size();
                    if (store.getExpireMillis() > 0L) {
                        // Age is measured on elapsedRealtime, so entry times must come from the
                        // same clock. Type 2 ages its entries by wall-clock time instead.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        Iterator iterator = entries.entrySet().iterator();
                        while (iterator.hasNext()) {
                            // Removing through the iterator of the ConcurrentHashMap view removes
                            // the entry from the map itself.
                            if (elapsedRealtime - ((CacheEntry) entries.get(((Map.Entry) iterator.next()).getKey())).time > store.getExpireMillis()) {
                                iterator.remove();
                            }
                        }
                    }
                    if (entries.size() > store.getCapacity()) {
                        // Keys are sorted with comparator mode 2, and every key after the first
                        // capacity keys is dropped. For example, capacity 100 with 130 entries
                        // removes sorted positions 100 to 129.
                        ArrayList list = new ArrayList<>(((AbstractMap) entries).keySet());
                        Collections.sort(list, new EstimatorComparator(store, 2));
                        for (int index = (int) store.getCapacity(); index < list.size(); index++) {
                            entries.remove(list.get(index));
                        }
                    }
                }
                StringBuilder builder = new StringBuilder();
                for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                    // Each line is key,first,second,time, encrypted with the store's tag and
                    // encoded, one entry per line.
                    String line = (String) entry.getKey() + "," + ((CacheEntry) entry.getValue()).first + ","
                            + ((CacheEntry) entry.getValue()).second + "," + ((CacheEntry) entry.getValue()).time;
                    try {
                        builder.append(t0_2.c(CryptoUtil.encrypt(line.getBytes("UTF-8"), store.tag)) + "\n");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                String content = builder.toString();
                // When nothing is left to write, the file is not touched and keeps what it held
                // before.
                if (!TextUtils.isEmpty(content)) {
                    f0_2.w0(store.cacheFile, content);
                }
                store.dirty = false;
            }
            // The task reposts whether or not anything was written.
            Handler handler = (Handler) store.handler;
            if (handler != null) {
                handler.postDelayed((BackgroundTask) store.flushTask, 60000L);
            }
        }
    }

    /**
     * Type 25. Runs the same 60-second flush cycle for the report buffer. Records are written in
     * list order, each serialized, encrypted with the buffer key and placed on its own line. Once
     * the buffer is closed, the chain is not re-armed.
     */
    private final void flushRecords() {
        ReportBuffer buffer = (ReportBuffer) target;
        if (!buffer.closed) {
            if (buffer.dirty) {
                StringBuilder builder = new StringBuilder();
                for (CacheRecord record : (LinkedList<CacheRecord>) buffer.records) {
                    try {
                        builder.append(t0_2.c(CryptoUtil.encrypt(record.serialize().getBytes("UTF-8"), buffer.key)) + "\n");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                String content = builder.toString();
                // An empty buffer leaves the file as it was.
                if (!TextUtils.isEmpty(content)) {
                    f0_2.w0(buffer.file, content);
                }
                buffer.dirty = false;
            }
            Handler handler = buffer.handler;
            if (handler != null) {
                handler.postDelayed(buffer.flushTask, 60000L);
            }
        }
    }

    /**
     * Type 26. The target is the scene listener handed to the new detector.
     */
    private final void restartInOutDetector() {
        SharedInstance instance = SharedInstance.getInstance();
        LooperHolder listener = (LooperHolder) target;
        LocationCallback current = (LocationCallback) instance.listener;
        // The old detector is stopped before it is replaced, so it is not left running next to the
        // new one.
        if (current != null) {
            current.onReset();
        }
        // Defaults for missing keys are: iod off, interval 2000, rgm off, filter_ins on and an
        // empty osd scene.
        JSONObject config = CloudConfig.store.getJson("inout", new JSONObject());
        boolean iodEnabled = config.optBoolean("iod", false);
        int interval = config.optInt("interval", 2000);
        boolean rgm = config.optBoolean("rgm", false);
        boolean filterIns = config.optBoolean("filter_ins", true);
        String osdScene = config.optString("osd_scene", "");
        Object detector;
        // With iod on, an IodDiscerner with an EphemerisLoader is built. Otherwise an IodDiscern
        // is built with its own result, signal and motion listeners and all flags cleared. Both
        // start with their scene and confidence codes at -1.
        if (iodEnabled) {
            IodDiscerner discerner = new IodDiscerner();
            detector = discerner;
            discerner.scenceCode = -1;
            discerner.confidenceCode = -1;
            discerner.locationListener = new EphemerisLoader();
            discerner.scene = interval;
            discerner.hasNetworkFix = rgm;
            discerner.indoorFlag = filterIns;
            discerner.provider = osdScene;
        } else {
            IodDiscern discern = new IodDiscern();
            detector = discern;
            discern.enabled = false;
            discern.gnssRegistered = false;
            discern.clockRegistered = false;
            discern.modelRegistered = false;
            discern.iodScene = -1;
            discern.iodConfidence = -1;
            discern.modelRequest = new LocationResultHandler(discern);
            discern.gnssListener = new SatelliteCallback(discern);
            discern.clockListener = new GnssClockCallback(discern);
            discern.iodWindow = interval;
            discern.useClockListener = rgm;
            discern.fixedFlag = filterIns;
            discern.sourceTag = osdScene;
        }
        // The detector is stored before start(), so the next restart finds and stops it even if
        // start throws.
        instance.listener = detector;
        ((LocationCallback) instance.listener).onEvent(listener);
    }

    /**
     * Type 28. A watchdog that runs again every 10 s while the scanner is running.
     */
    private final void restartBleScan() {
        try {
            if (((BleScanner) target).running) {
                long currentTimeMillis = System.currentTimeMillis();
                BleScanner scanner = (BleScanner) target;
                // no scan result for a while: restart the scan
                if (currentTimeMillis - scanner.lastResultTime > 5000L) {
                    BleScanHelper helper = scanner.helper;
                    // The scan is restarted only when the LE scanner exists, the adapter is
                    // enabled and the platform supports it. Otherwise the check just repeats.
                    if (helper.leScanner != null && helper.isEnabled() && BleScanHelper.isSupported()) {
                        BleScanHelper current = ((BleScanner) target).helper;
                        // Stop, then start again with no filters in low-latency scan mode.
                        try {
                            current.leScanner.stopScan(current.scanCallback);
                            ((BleScanner) target).helper.leScanner
                                    .startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), ((BleScanner) target).helper.scanCallback);
                        } catch (Exception e) {
                            Logger.error("BleScanner", e);
                        }
                    }
                }
                // A failed stop or start is logged, and the check still repeats.
                Handler handler = ((BleScanner) target).handler;
                if (handler != null) {
                    handler.postDelayed(this, 10000L);
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public final void run() {
        int type = this.taskType;
        // Bit value for "Wi-Fi enabled" in the dev set built by type 6.
        int wifiFlag = 4;
        switch (type) {
            case 0:
                Logger.info("FenceLoader", "run task" + ((FenceLoader) target).taskTag);
                try {
                    // Type 0. Nothing happens until the loader has a first location.
                    if (((FenceLoader) target).firstLocation == null) {
                        Logger.warn("FenceLoader", "no first loc");
                    } else {
                        FenceLoader loader = (FenceLoader) target;
                        // The fence file name gets the adcode prefix when the loader uses adcodes.
                        // A cached fence is loaded only when the file exists and its read content
                        // is non-empty.
                        boolean empty = CommonUtil.isEmpty(loader.readFile(loader.useAdcode() ? BuildConfig.getAdcode().concat("fence.blds") : "fence.blds"));
                        File fenceFile = loader.fenceFile;
                        if (fenceFile != null && fenceFile.exists() && !empty) {
                            FenceLoader current = (FenceLoader) target;
                            current.loadFence(current.fenceFile);
                        }
                        FenceLoader current = (FenceLoader) target;
                        // A download is requested at most once per loader. When adcodes are used,
                        // it is requested only with an adcode that is set and is not "0". With no
                        // work handler, nothing is posted, but requested stays true.
                        if ((!current.useAdcode() || !CommonUtil.isEmpty(BuildConfig.getAdcode()) && !"0".equals(BuildConfig.getAdcode())) && !current.requested) {
                            current.requested = true;
                            String adcode = current.useAdcode() ? BuildConfig.getAdcode() : "";
                            synchronized (current) {
                                WorkHandler workHandler = current.workHandler;
                                if (workHandler != null) {
                                    workHandler.post(new FenceTask(current, adcode, "fence.blds", 2));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("FenceLoader", e);
                }
                return;
            case 1:
                {
                    Object value = ((JsonString) target).value;
                    return;
                }
            case 2:
                {
                    // Type 2. Runs the type-24 cycle for Estimator values while holding the
                    // store's lock. Entries are aged by System.currentTimeMillis against
                    // getMaxAge.
                    EstimatorStore store = (EstimatorStore) target;
                    if (store.enabled) {
                        if (store.dirty) {
                            synchronized (store) {
                                // Any exception here is logged, and dirty is still cleared
                                // afterwards. Nothing is written again until dirty is set again.
                                try {
                                    if (store.getMaxCount() > 0) {
                                        store.entries.size();
                                        if (store.getMaxAge() > 0L) {
                                            r0_2.f.getClass();
                                            long currentTimeMillis = System.currentTimeMillis();
                                            Iterator iterator = store.entries.entrySet().iterator();
                                            while (iterator.hasNext()) {
                                                Map.Entry entry = (Map.Entry) iterator.next();
                                                if (currentTimeMillis - ((Estimator) store.entries.get(entry.getKey())).time > store.getMaxAge()) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                        int sizeBefore = store.entries.size();
                                        // Keeps the first getMaxCount keys in comparator mode 0
                                        // order. For example, a maximum of 50 with 62 entries
                                        // removes 12 and logs "del estimator surpass num:12".
                                        if (sizeBefore > store.getMaxCount()) {
                                            try {
                                                ArrayList list = new ArrayList<>(((AbstractMap) store.entries).keySet());
                                                Collections.sort(list, new EstimatorComparator(store, 0));
                                                for (int index = store.getMaxCount(); index < list.size(); index++) {
                                                    store.entries.remove(list.get(index));
                                                }
                                                Logger.info(store.tag, "del estimator surpass num:" + (sizeBefore - store.entries.size()));
                                            } catch (Exception e) {
                                                Logger.error(store.tag, e);
                                            }
                                        }
                                    }
                                    // Lines are key,first,second,time, passed through
                                    // Codec.encode.
                                    StringBuilder builder = new StringBuilder();
                                    for (Map.Entry entry : (Set<Map.Entry>) store.entries.entrySet()) {
                                        builder.append(Codec.encode((String) entry.getKey() + ","
                                                + ((Estimator) entry.getValue()).first + "," + ((Estimator) entry.getValue()).second
                                                + "," + ((Estimator) entry.getValue()).time) + "\n");
                                    }
                                    String content = builder.toString();
                                    if (!CommonUtil.isEmpty(content)) {
                                        CommonUtil.writeFile(store.cacheFile, content);
                                    }
                                } catch (Exception e) {
                                    Logger.error(store.tag, e);
                                }
                            }
                            ((EstimatorStore) target).dirty = false;
                        }
                        EstimatorStore current = (EstimatorStore) target;
                        WorkHandler handler = (WorkHandler) current.handler;
                        if (handler != null) {
                            handler.postDelayed((BackgroundTask) current.flushTask, 60000L);
                        }
                    }
                    return;
                }
            case 3:
                // Type 3. Ends the collection worker's thread. Any throwable is only logged.
                try {
                    ((CollectionManager) target).worker.thread.quit();
                } catch (Throwable e) {
                    Logger.error("CollectionManager", e);
                }
                return;
            case 4:
                {
                    // Type 4. Timeout for the JsonNull request. The request status is set to code
                    // 6 with the request id as its message before the listener receives
                    // onTimeout(2).
                    StatRecorder.instance.record("nllt");
                    ((JsonNull) target).handleEvent(100098);
                    JsonNull locator = (JsonNull) target;
                    LocationSession session = locator.session;
                    if (session != null) {
                        LocationRequest request = session.request;
                        if (request != null) {
                            RequestStatus status = request.status;
                            String requestId = String.valueOf(locator.requestId);
                            status.code = 6;
                            status.message = requestId;
                        }
                    }
                    ((JsonNull) target).lock.readLock().lock();
                    // The listener is read and called under the read lock, so a writer replacing
                    // it waits until the callback returns.
                    try {
                        if (((JsonNull) target).listener != null) {
                            ((JsonNull) target).listener.onTimeout(2);
                        }
                    } finally {
                        ((JsonNull) target).lock.readLock().unlock();
                    }
                    return;
                }
            // Type 5. The same read-locked timeout notice, with reason 3 and no status change.
            case 5:
                ((PendingRequest) target).lock.readLock().lock();
                try {
                    if (((PendingRequest) target).listener != null) {
                        ((PendingRequest) target).listener.onTimeout(3);
                    }
                } finally {
                    ((PendingRequest) target).lock.readLock().unlock();
                }
                return;
            case 6:
                // Type 6. Rebuilds the guard status every 5 s while the guarder is enabled.
                if (((LocationGuarder) target).enabled) {
                    r0_2.f.getClass();
                    long currentTimeMillis = System.currentTimeMillis();
                    List satellites = r0_2.d.getSatelliteCache().getStatus();
                    int satelliteState;
                    // Satellite states are as follows. 0 means no list or an empty list. 6 means a
                    // used-in-fix satellite of constellation 5. 5 means some other used-in-fix
                    // satellite. With none used: 1 means none has cn0 above 0, 2 means fewer than
                    // 4 are visible, 3 means fewer than 4 are above 20, and 4 covers the rest. For
                    // example, 6 visible, 3 above 20 and none used gives 3.
                    if (satellites != null && satellites.size() > 0) {
                        Iterator iterator = satellites.iterator();
                        int visibleCount = 0;
                        int strongCount = 0;
                        int usedInFix = 0;
                        int fixOfType5;
                        while (true) {
                            boolean hasNext = iterator.hasNext();
                            satelliteState = 5;
                            if (!hasNext) {
                                fixOfType5 = 0;
                                break;
                            }
                            GnssSatellite satellite = (GnssSatellite) iterator.next();
                            if (satellite == null) {
                                continue;
                            }
                            float cn0 = satellite.cn0;
                            if (cn0 > 0.0F) {
                                visibleCount++;
                                if (cn0 > 20.0F) {
                                    strongCount++;
                                }
                            }
                            if (!satellite.usedInFix) {
                                continue;
                            }
                            // The loop stops at the first used constellation-5 satellite, so later
                            // satellites are not counted. State 6 does not depend on the counts.
                            if (satellite.constellation == 5) {
                                fixOfType5 = 1;
                                usedInFix = 1;
                                break;
                            }
                            usedInFix = 1;
                        }
                        if (fixOfType5 != 0) {
                            satelliteState = 6;
                        } else if (usedInFix == 0) {
                            if (visibleCount == 0) {
                                satelliteState = 1;
                            } else if (visibleCount < 4) {
                                satelliteState = 2;
                            } else if (strongCount < 4) {
                                satelliteState = 3;
                            } else {
                                satelliteState = 4;
                            }
                        }
                    } else {
                        satelliteState = 0;
                    }
                    LocationGuarder guarder = (LocationGuarder) target;
                    int guardType;
                    int gnssError;
                    // The guarder's type counts only if it was updated within the last 5 s;
                    // otherwise the type is -1 and the error is 0. Under state 6, 101 and 201
                    // become 100 and 200. Types 100 to 399 set gnssError to 1, which skips the
                    // cause checks below.
                    if (currentTimeMillis - guarder.lastUpdateTime < 5000L) {
                        guardType = guarder.guardType;
                        if (guardType == 101 && satelliteState == 6) {
                            guardType = 100;
                        }
                        if (guardType == 201 && satelliteState == 6) {
                            guardType = 200;
                        }
                        if (guardType >= 100 && guardType < 400) {
                            gnssError = 1;
                        } else {
                            gnssError = 0;
                        }
                    } else {
                        guardType = -1;
                        gnssError = 0;
                    }
                    r0_2.d.c().getClass();
                    SystemStateProvider permissionState = LocationDimHolder.INSTANCE;
                    int permissionFlag = permissionState.hasLocationPermission() ? 1 : 0;
                    r0_2.d.c().getClass();
                    int dimFlag;
                    if (permissionState.isLocationDim()) {
                        dimFlag = 0;
                    } else {
                        dimFlag = 2;
                    }
                    r0_2.d.f().getClass();
                    WifiSource deviceState = ListHolder.INSTANCE;
                    boolean wifiScanAllowed = deviceState.isScanAlwaysAvailable2();
                    int flag8 = 8;
                    int wifiScanFlag = wifiScanAllowed ? 8 : 0;
                    r0_2.d.c().getClass();
                    boolean backgroundGranted = permissionState.hasBackgroundLocationPermission();
                    int flag16 = 16;
                    int backgroundFlag = backgroundGranted ? 16 : 0;
                    r0_2.d.c().getClass();
                    boolean preciseGranted = permissionState.hasFineLocationPermission();
                    // Worked example for auth below: permission granted, not dimmed, Wi-Fi scan
                    // allowed, no background and precise granted gives 1 + 2 - 1 + 8 + 0 + 32 =
                    // 42.
                    int flag32 = 32;
                    // bit set of granted permissions and switches
                    int auth = permissionFlag + dimFlag - 1 + wifiScanFlag + backgroundFlag + (preciseGranted ? 32 : 0);
                    r0_2.d.c().getClass();
                    int gpsFlag = permissionState.isLocationSwitchOn() ? 1 : 0;
                    r0_2.d.locationSourceProvider().getClass();
                    int sensorFlag = LocationSourceState.instance.isSensorAvailable() ? 2 : 0;
                    r0_2.d.f().getClass();
                    int wifiEnabledFlag = !deviceState.isWifiEnabled2() ? 0 : wifiFlag;
                    r0_2.d.c().getClass();
                    int powerSaveFlag = !permissionState.isPowerSaveMode() ? 0 : flag8;
                    r0_2.d.networkStateProvider().getClass();
                    int networkType = NetworkState.instance.getNetworkType();
                    int networkType2Flag = networkType != 2 ? 0 : flag16;
                    // Bits of dev below: 1 GPS, 2 sensor, 4 Wi-Fi on, 8 power save, 16 network
                    // type 2, 32 network type 1, 128 screen on and 256 mock. For example, GPS,
                    // Wi-Fi, network type 1 and screen on give 1 + 4 + 32 + 128 = 165.
                    int networkType1Flag = networkType != 1 ? 0 : flag32;
                    r0_2.d.c().getClass();
                    // bit set of device states
                    int dev = gpsFlag + sensorFlag + wifiEnabledFlag + powerSaveFlag + networkType2Flag + networkType1Flag + (permissionState.isScreenInteractive() ? 128 : 0) + (GnssMonitor.mockEnabled ? 256 : 0);
                    // The first matching cause wins, in this order: -100 no permission, -101
                    // dimmed, -200 GPS off, -400 work mode 2 or 3, then -303, -304 and -500. If
                    // none matches, the error stays 0.
                    if (gnssError != 1) {
                        if (permissionFlag == 0) {
                            gnssError = -100;
                        } else if (dimFlag == 0) {
                            gnssError = -101;
                        } else if (gpsFlag == 0) {
                            gnssError = -200;
                        } else if (LocationSdk.getWorkMode() != 2 && LocationSdk.getWorkMode() != 3) {
                            if (GnssMonitor.state == 0 || GnssMonitor.state == 1 && GnssMonitor.level > 50) {
                                CopyOnWriteArraySet listeners = GnssMonitor.listeners;
                            }
                            AmapLocation lastLocation;
                            // -303 needs GNSS state 0, or state 1 with a level above 50. It also
                            // needs a last location that carries parkInfo and is at most 3 s old.
                            if ((GnssMonitor.state == 0 || GnssMonitor.state == 1 && GnssMonitor.level > 50) && (lastLocation = GnssMonitor.lastLocation) != null
                                    && lastLocation.g("parkInfo") && currentTimeMillis - GnssMonitor.lastLocation.d <= 3000L) {
                                gnssError = -303;
                            } else {
                                CopyOnWriteArraySet listeners = GnssMonitor.listeners;
                                // State 1 with a level above 50 but without that recent parkInfo
                                // fix gives -304.
                                if (GnssMonitor.state == 1 && GnssMonitor.level > 50) {
                                    gnssError = -304;
                                } else if (((LocationGuarder) target).blocker.isBlocked()) {
                                    gnssError = -500;
                                }
                            }
                        } else {
                            gnssError = -400;
                        }
                    }
                    LocationGuarder current = (LocationGuarder) target;
                    GuardStatus status = new GuardStatus();
                    status.type = guardType;
                    status.gnssError = gnssError;
                    status.satellite = satelliteState;
                    status.auth = auth;
                    status.dev = dev;
                    // Each run installs a fresh status object instead of updating the old one.
                    current.status = status;
                    // The listener is told only when both the guarder callback and the SDK status
                    // listener are set. A failing JSON put still delivers the status, with only
                    // the fields added so far.
                    if (current.callback != null && LocationSdk.statusListener != null) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("time", currentTimeMillis);
                            object.put("type", guardType);
                            object.put("gnssError", gnssError);
                            object.put("satellite", satelliteState);
                            object.put("auth", auth);
                            object.put("dev", dev);
                        } catch (Exception e) {}
                        LocationSdk.statusListener.onStatusChanged("location_guarder", status.type, status.gnssError, object);
                    }
                    EventReporter.report(102408);
                    LocationGuarder scheduled = (LocationGuarder) target;
                    // The check re-arms on every enabled run. Disabling the guarder stops the
                    // chain after the current run.
                    scheduled.handler.postDelayed(scheduled.checkTask, 5000L);
                }
                return;
            case 7:
                {
                    // Type 7. The same 60-second flush cycle for track points, Codec-encoded one
                    // per line.
                    RecordWriter writer = (RecordWriter) target;
                    if (!writer.closed) {
                        if (writer.dirty) {
                            StringBuilder builder = new StringBuilder();
                            Iterator iterator = ((LinkedList) writer.points).iterator();
                            while (iterator.hasNext()) {
                                builder.append(Codec.encode(((TrackPoint) iterator.next()).toString()) + "\n");
                            }
                            String content = builder.toString();
                            if (!CommonUtil.isEmpty(content)) {
                                CommonUtil.writeFile((File) writer.file, content);
                            }
                            writer.dirty = false;
                        }
                        WorkHandler handler = (WorkHandler) writer.handler;
                        if (handler != null) {
                            handler.postDelayed((BackgroundTask) writer.flushTask, 60000L);
                        }
                    }
                    return;
                }
            case 8:
                {
                    // Type 8. Runs one frame of the auto-scroll and reposts itself each frame
                    // until it stops.
                    AutoScroller scroller = (AutoScroller) target;
                    View view = scroller.view;
                    ScrollAnimator animator = scroller.animator;
                    if (scroller.animating) {
                        // The first frame after a start resets the animator's clock and timing
                        // fields.
                        if (scroller.needsReset) {
                            scroller.needsReset = false;
                            long startTime = animator.startTime = AnimationUtils.currentAnimationTimeMillis();
                            animator.stopTime = -1L;
                            animator.lastDeltaTime = startTime;
                            animator.stopValue = 0.5F;
                        }
                        // Scrolling stops once the ramp-down after stopTime has fully passed, or
                        // when shouldAnimate() returns false. A stopTime of -1 never ends it by
                        // time.
                        if (animator.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > animator.stopTime + animator.rampDownDuration || !scroller.shouldAnimate()) {
                            scroller.animating = false;
                        } else {
                            if (scroller.needsCancel) {
                                scroller.needsCancel = false;
                                long uptimeMillis;
                                // send a cancel event to the view before scrolling it
                                MotionEvent event = MotionEvent.obtain(uptimeMillis = SystemClock.uptimeMillis(),
                                        uptimeMillis, 3, 0.0F, 0.0F, 0);
                                view.onTouchEvent(event);
                                event.recycle();
                            }
                            // A lastDeltaTime of 0 means the animator was never started. The reset
                            // above sets it.
                            if (animator.lastDeltaTime == 0L) {
                                throw new RuntimeException("Cannot compute scroll delta before calling start()");
                            }
                            long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                            float value = animator.getValueAt(currentAnimationTimeMillis);
                            long elapsed = currentAnimationTimeMillis - animator.lastDeltaTime;
                            animator.lastDeltaTime = currentAnimationTimeMillis;
                            // The factor 4v(1 - v) is 0 at v = 0 and at v = 1, and peaks at 1 when
                            // v = 0.5. For example, 16 ms elapsed, v = 0.5 and deltaY 0.5 give 16
                            // × 1 × 0.5 = 8. The int cast drops fractions, so a very short frame
                            // can scroll 0.
                            int delta = (int) (elapsed * (value * 4.0F + -4.0F * value * value) * animator.deltaY);
                            scroller.listView.scrollListBy(delta);
                            Field accessorField = ViewSupport.reflectedField;
                            view.postOnAnimation(this);
                        }
                    }
                    return;
                }
            case 9:
                {
                    RetryCounter counter = (RetryCounter) target;
                    // Type 9. Count, time and running flag are cleared before schedule(), so it
                    // sees a fresh counter.
                    counter.count = 0;
                    counter.lastTime = 0L;
                    counter.running = false;
                    counter.schedule();
                    return;
                }
            case 10:
                {
                    AgentSession session = (AgentSession) target;
                    RuntimeSupport.INSTANCE.runGuarded("process_heartbeat", new ProcessLifecycleHandler(session, 3), new RuntimeTask(session, 12));
                    return;
                }
            case 11:
                requestModelUpdate();
                return;
            case 12:
                try {
                    ((UploadManager) ((TaskHolder) target).payload).upload();
                } catch (Throwable e) {
                    Logger.error("UploadManager", e);
                }
                return;
            case 13:
                ((SignalWrapper) target).refresh();
                return;
            case 14:
                {
                    // Type 14. lastLocationTime is -1 when there is no snapshot. A null snapshot
                    // is still passed to the dispatcher.
                    LocationTracker tracker = (LocationTracker) ((TaskHolder) target).payload;
                    r0_2.d.locationSourceProvider().getClass();
                    LocationSnapshot snapshot = LocationSourceState.instance.getLastLocation();
                    if (snapshot != null) {
                        tracker.lastLocationTime = snapshot.time;
                    } else {
                        tracker.lastLocationTime = -1L;
                    }
                    LocationDispatcher.getInstance().update(snapshot);
                    return;
                }
            case 15:
                {
                    String value = (String) target;
                    // Type 15. lastValue is replaced only by a non-empty value that differs from
                    // it.
                    if (!BuildConfig.isEmpty(value) && !value.equals(BuildConfig.lastValue)) {
                        BuildConfig.lastValue = value;
                    }
                    return;
                }
            case 16:
                {
                    ((FragmentController) target).getClass();
                    // Type 16 always throws.
                    throw new IllegalStateException("FragmentManager has not been attached to a host.");
                }
            case 17:
                applyTraceSwitches();
                return;
            case 18:
                {
                    ((TaggedDispatcher) ((NotificationRegistry) target).owner).getClass();
                    return;
                }
            case 19:
                ((ConnectionManager) target).reconnect();
                return;
            case 20:
                {
                    ApiClient client = ((ConnectionManager) ((NotificationRegistry) target).owner).client;
                    // Type 20. The disconnect reason is built from the client's runtime class
                    // name.
                    client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                    return;
                }
            // Type 21. Reports ResultStatus 4 to the handler's callback.
            case 21:
                ((ConnectionHandler) target).callback.onResult(new Status(4));
                return;
            case 22:
                throw null;
            case 23:
                ((UploadScheduler) target).action.invoke();
                return;
            case 24:
                flushCacheEntries();
                return;
            case 25:
                flushRecords();
                return;
            case 26:
                restartInOutDetector();
                return;
            case 27:
                {
                    // Type 27. The recorder is told only when it exists and has started. active is
                    // cleared either way.
                    MotionMonitor monitor = (MotionMonitor) target;
                    Recorder recorder = monitor.recorder;
                    if (recorder != null && recorder.started) {
                        recorder.dispatch(3, 2, null);
                    }
                    monitor.active = false;
                    return;
                }
            case 28:
                restartBleScan();
                return;
            default:
                {
                    // Default branch (type 29). Builds the phone state's signal callback here, on
                    // the scheduler's looper thread, in mode 1.
                    PhoneState controller = (PhoneState) target;
                    controller.signalCallback = new SignalCallback(controller, 1);
                    return;
                }
        }
    }
}

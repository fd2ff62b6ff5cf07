/*
 * Builds an online location client from up to three sources: a GNSS provider, a network request
 * manager and, when cloud config enables it, a fence manager. Each source gets a LocationListener2
 * built with this client and a number (300, 100 or 500). The constructor reads cloud config and
 * the caller's JSON params to fill request options, a session task and flags, then starts the
 * shared network locator. Locations reaching onLocation or onSubLocation go first to the caller's
 * listener and then to the dispatcher as message 1 or 2. onTimeout acts only while the request
 * manager runs, and stop shuts down every source.
 */
package app.location.client;

import app.storage.LocationParams;
import app.storage.NetworkLocator;

import component.LocationComponent;
import component.CursorPhase;

import app.media.worker.LooperHolder;

import android.os.SystemClock;

import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import com.google.crypto.tink.shaded.protobuf.s0_2;

import app.gnss.CursorReason;

import java.util.HashMap;
import java.util.Iterator;

import handler.Callback;

import app.gnss3.FixState;

import gnss.location.GnssLocationProvider;

import codec.CodecFormat;

import org.json.JSONObject;

import app.engine.TaggedHolder;
import app.location2.AbstractLocationListener;
import request.StorageCleaner;
import app.storage.LocationFlags;
import app.storage.NetworkLocationClient;
import app.galretec.util.ApsLocator;
import app.executor.StringUtils;

import component.BaseLocationComponent;
import component.LocationListener2;

import app.config.BuildConfig;

import config.CloudConfig;

import driving.DrivingDetector;

import logging.Logger;

import app.plugin.PluginHolder;
import asset.AssetUtil;

import app.gnss3.LocationResultHandler;

import request.NetworkRequestManager;

import service.ServiceConfig;

import request.RequestParams;
import session.SessionTask;

public final class OnlineLocationClient extends LocationComponent {
  /**
   * Null when appType is 12, when the cloud "specific" block is disabled, or when reading it
   * throws; stop checks for null before using it.
   */
  public CodecFormat fenceManager;
  public final GnssLocationProvider locator;
  public final NetworkRequestManager requestManager;
  public long fixTimeoutMs;
  /**
   * Receives every reported location as message 1 for main and 2 for sub locations, after the
   * caller's listener has seen it.
   */
  public final TaggedHolder dispatcher;
  public final boolean enabled;
  public final AbstractLocationListener locationListener;
  public final CursorReason lock;

  public OnlineLocationClient(LocationParams listener, JSONObject params, LooperHolder looperHolder) {
    super(5000L, looperHolder);
    this.fixTimeoutMs = 1000L;
    Callback callback = new Callback(this, 2);
    this.lock = new CursorReason();
    this.enabled = true;
    this.locationListener = listener;
    this.dispatcher = r0_2.c.a(looperHolder, callback);
    // App type 12 skips the whole fence setup, so fenceManager stays null for it.
    if (BuildConfig.appType != 12) {
      JSONObject specificConfig = null;
      CodecFormat manager;

      try {
        specificConfig = CloudConfig.store.getJson("specific", new JSONObject());
        boolean enable = specificConfig.optBoolean("enable", false);
        String url = specificConfig.optString("url", "");
        // Only a non-empty URL ending in a slash gets a device-vendor suffix. For example "x/"
        // becomes "x/other" on a device matching neither vendor check, while "x" is left
        // unchanged.
        if (!StringUtils.isEmpty(url)) {
          if (url.endsWith("/")) {
            StringBuilder builder;
            if (StringUtils.isHonorDevice()) {
              builder = new StringBuilder();
              builder.append(url);
              builder.append("honor");
              url = builder.toString();
            } else if (StringUtils.isHuaweiDevice()) {
              builder = new StringBuilder();
              builder.append(url);
              builder.append("hw");
              url = builder.toString();
            } else {
              builder = new StringBuilder();
              builder.append(url);
              builder.append("other");
              url = builder.toString();
            }
          }
        }

        boolean city = specificConfig.optBoolean("city", false);
        // When enable is false the URL and city are still read, but no manager is built.
        if (enable) {
          // The locator string lists fence ids wrapped in underscores. For example "_3_5_" removes
          // "2" from CursorPhase.locators and registers the classes for "3" and "5".
          // CursorPhase.locators is static, so these changes reach past this instance.
          String locators = specificConfig.optString("locator", "");
          if (!locators.contains("_2_")) {
            CursorPhase.locators.remove("2");
          }

          if (locators.contains("_3_")) {
            CursorPhase.locators.put("3", fence.ThreeFence.class);
          }

          if (locators.contains("_5_")) {
            CursorPhase.locators.put("5", fence.FiveFence.class);
          }

          if (locators.contains("_6_")) {
            CursorPhase.locators.put("6", fence.SixFence.class);
          }

          try {
            r0_2.f.getClass();
            SystemClock.elapsedRealtime();
            // The registry is created only once and kept in a static field, so later clients reuse
            // it.
            if (CodecFormat.registry == null) {
              CodecFormat.registry = new AssetUtil(7);
            }

            // A registered indoor entry is rejected; the failure is only logged.
            if (CodecFormat.registry.get("indoor") != null) {
              throw new ClassCastException();
            }
          } catch (Throwable error) {
            Logger.error("SpecificFenceManager", error);
          }

          // The manager is built only after the locator map has been adjusted, and only when
          // enable is true.
          manager = new CodecFormat(url, city, looperHolder);
        } else {
          manager = null;
        }
      } catch (Exception error) {
        // Any exception in the fence setup lands here and leaves the client without a fence
        // manager. specificConfig may still be set and is logged below.
        manager = null;
      }

      StringBuilder message = new StringBuilder();
      message.append("init, plugin cost:");
      message.append(-1);
      message.append(",cloud:");
      String cloud;
      // specificConfig is still null only when the cloud read itself threw, which the log then
      // records as "null".
      if (specificConfig == null) {
        cloud = "null";
      } else {
        cloud = specificConfig.toString();
      }

      message.append(cloud);
      message.append(", dic:");
      // channelDic is loaded into BuildConfig only while it is still empty, and is then logged.
      if (BuildConfig.channelDic.isEmpty()) {
        BuildConfig.channelDic = r0_2.m("channel_dic", "");
      }

      message.append(BuildConfig.channelDic);
      Logger.info("SpecificFenceManager", message.toString());
      this.fenceManager = manager;
      if (this.fenceManager != null) {
        this.fenceManager.listener = new LocationListener2(500, this);
      }
    }

    // Unlike the fence manager, the GNSS provider is created for every app type.
    this.locator = new GnssLocationProvider(looperHolder);
    this.locator.listener = new LocationListener2(300, this);
    NetworkRequestManager requestManager = new NetworkRequestManager();
    // FixState starts with no location, zero times and count -1. Its pending flag ends up as the
    // cloud "filter" value, which defaults to true.
    FixState fixState = new FixState();
    fixState.pending = true;
    fixState.location = null;
    fixState.fixTime = 0L;
    fixState.checkTime = 0L;
    fixState.count = -1;
    fixState.pending = CloudConfig.store.getBoolean("filter", true);
    requestManager.fixState = fixState;
    // The request manager starts not requesting, not paused, not served from cache, with
    // firstRequest set and requestType -1.
    requestManager.requestType = -1;
    requestManager.requesting = false;
    requestManager.paused = false;
    requestManager.firstRequest = true;
    requestManager.fromCache = false;
    requestManager.resultHandler = new LocationResultHandler(requestManager);
    requestManager.looperHolder = looperHolder;
    // StorageCleaner serves as the options object later passed to NetworkLocator. It carries
    // client identity from BuildConfig plus the flags, plugin holder, service config and session
    // task filled in below.
    StorageCleaner options = new StorageCleaner();
    options.flags = new LocationFlags();
    requestManager.options = options;
    options.clientId = BuildConfig.getClientId();
    options.clientVersion = BuildConfig.getClientVersion();
    options.productId = BuildConfig.getProductId();
    options.packageName = BuildConfig.getPackageName();
    // Only app types 3 and 8 get a PluginHolder with request parameters gathered from params and
    // from the host app.
    if (BuildConfig.appType == 3 || BuildConfig.appType == 8) {
      PluginHolder pluginHolder = new PluginHolder(5, false);
      HashMap requestParams = new HashMap(100);
      HashMap extras = new HashMap(100);

      // Every exception in this block is swallowed. The puts into requestParams come last, so a
      // failure earlier leaves requestParams empty, while extras may already be partly filled.
      try {
        String dibvDefault = "";
        // The device keys are suffixes of "di"; for example "u2" names the key "diu2".
        String[] deviceKeys = new String[]{"p", "v", "e", "d", "c", "u", "u2", "u3"};
        String[] sourceKeys = new String[]{"channel", "cifa", "from"};
        String session;
        if (s0_2.a(params, "session")) {
          session = params.getString("session");
        } else {
          // Without a session in the params, the host app's NetworkParam is asked for one.
          Object sessionValue = null;
          try {
            sessionValue = StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getSession");
          } catch (Exception ignored) {
          }

          session = sessionValue == null ? null : String.valueOf(sessionValue);
        }

        // spm always comes from the host app by reflection; a failed or null call leaves it null.
        Object spmValue = null;
        try {
          spmValue = StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getSpm");
        } catch (Exception ignored) {
        }

        String spm;
        if (spmValue == null) {
          spm = null;
        } else {
          spm = String.valueOf(spmValue);
        }

        String stepId;
        if (s0_2.a(params, "stepid")) {
          stepId = params.getString("stepid");
        } else {
          stepId = "Unknown";
        }

        String tid;
        if (s0_2.a(params, "tid")) {
          tid = params.getString("tid");
        } else {
          tid = "";
        }

        String appKey;
        if (s0_2.a(params, "aosextra")) {
          JSONObject aosExtra = params.getJSONObject("aosextra");

          // Device and source keys nested under "aosextra" are moved to the top level.
          for (int index = 0; index < 8; ++index) {
            String key = "di" + deviceKeys[index];
            if (s0_2.a(aosExtra, key)) {
              params.put(key, aosExtra.get(key));
              aosExtra.remove(key);
            }
          }

          for (int index = 0; index < 3; ++index) {
            String key = sourceKeys[index];
            if (s0_2.a(aosExtra, key)) {
              params.put(key, aosExtra.get(key));
              aosExtra.remove(key);
            }
          }

          // Whatever is left in aosextra after the moves is copied into extras as strings.
          Iterator<String> keys = aosExtra.keys();

          while (keys != null && keys.hasNext()) {
            String key = keys.next();
            extras.put(key, aosExtra.getString(key));
          }

          // A tid inside aosextra overrides the one at the top level of params.
          if (aosExtra.has("tid")) {
            tid = aosExtra.optString("tid");
          }

          appKey = aosExtra.optString("appkey");
        } else {
          appKey = "";
        }

        // Moved keys are read back from params, so a value that was only under aosextra still
        // reaches requestParams. Missing keys give empty strings.
        String dip = params.optString("dip");
        String div = params.optString("div");
        String die = params.optString("die");
        String did = params.optString("did");
        String dic = params.optString("dic");
        String diu = params.optString("diu");
        String diu2 = params.optString("diu2");
        String diu3 = params.optString("diu3");
        String channel = params.optString("channel");
        String cifa = params.optString("cifa");
        String from = params.optString("from");
        String dibv;
        if (params.has("dibv")) {
          dibv = params.optString("dibv");
        } else {
          dibv = dibvDefault;
        }

        if (params.has("loc_scene")) {
          r0_2.n = params.optString("loc_scene", "0");
        }

        if (params.has("drive_mode")) {
          params.optString("drive_mode", "-1");
        }

        requestParams.put("session", session);
        requestParams.put("spm", spm);
        requestParams.put("dip", dip);
        requestParams.put("div", div);
        requestParams.put("dibv", dibv);
        requestParams.put("die", die);
        requestParams.put("did", did);
        requestParams.put("dic", dic);
        requestParams.put("diu", diu);
        requestParams.put("diu2", diu2);
        requestParams.put("diu3", diu3);
        requestParams.put("channel", channel);
        requestParams.put("cifa", cifa);
        requestParams.put("from", from);
        requestParams.put("tid", tid);
        requestParams.put("stepid", stepId);
        requestParams.put("appkey", appKey);
        // When params has no loc_scene, whatever r0_2.n already held is sent.
        requestParams.put("loc_scene", r0_2.n);
        requestParams.put("adiu", params.optString("adiu"));
        requestParams.put("autodiv", params.optString("autodiv"));
      } catch (Exception ignored) {
      }

      pluginHolder.params = new RequestParams(requestParams, extras);
      options.pluginHolder = pluginHolder;
    }

    StorageCleaner serviceOptions = requestManager.options;
    ServiceConfig serviceConfig = new ServiceConfig();
    // appType is read for the service config only after BuildConfig.init and refresh have run.
    BuildConfig.init();
    BuildConfig.refresh();
    serviceConfig.appType = BuildConfig.appType;
    serviceOptions.serviceConfig = serviceConfig;
    StorageCleaner sessionOptions = requestManager.options;
    // Session defaults are: cache, Wi-Fi scan and retry on; no Wi-Fi scan on the cold-boot first
    // request; cellFresh 10000; navi timeouts 5000 and 20000. Cloud forceOnline onNavi/noNavi and
    // sdkLocationStrategy cellFresh can override them.
    SessionTask sessionTask = new SessionTask();
    sessionTask.cacheEnabled = true;
    sessionTask.wifiScanOnColdBoot = false;
    sessionTask.wifiScanEnabled = true;
    sessionTask.retryEnabled = true;
    sessionTask.cellFresh = 10000;
    sessionTask.offlineOnly = false;
    sessionTask.backgroundMode = false;
    sessionTask.onNaviTimeout = 5000;
    sessionTask.noNaviTimeout = 20000;
    JSONObject forceOnline = CloudConfig.store.getJson("forceOnline", new JSONObject());

    try {
      sessionTask.onNaviTimeout = forceOnline.optInt("onNavi", sessionTask.onNaviTimeout);
      sessionTask.noNaviTimeout = forceOnline.optInt("noNavi", sessionTask.noNaviTimeout);
    } catch (Exception ignored) {
    }

    sessionTask.cellFresh = CloudConfig.store.getJson("sdkLocationStrategy", new JSONObject()).optInt("cellFresh", sessionTask.cellFresh);
    sessionOptions.sessionTask = sessionTask;
    StorageCleaner flagOptions = requestManager.options;
    // flags and sessionTask are read back from the options just filled, so the param overrides
    // below change the same objects the network locator receives.
    LocationFlags flags = (LocationFlags) flagOptions.flags;
    SessionTask task = (SessionTask) flagOptions.sessionTask;

    // Caller params take priority over cloud values and defaults. "multi" and "reversegeo" turn on
    // only for the string "1", and isoverseas 1 sets the static ApsLocator.started. All overrides
    // share one try, so a failed getString or getBoolean skips the overrides after it.
    try {
      if (s0_2.a(params, "multi")) {
        flags.enabled = "1".equals(params.getString("multi"));
      }

      if (s0_2.a(params, "reversegeo")) {
        flags.ready = "1".equals(params.getString("reversegeo"));
      }

      if (s0_2.a(params, "isoverseas") && params.optInt("isoverseas", 0) == 1) {
        ApsLocator.started = true;
      }

      if (s0_2.a(params, "cacheEnable")) {
        task.cacheEnabled = params.getBoolean("cacheEnable");
      }

      if (s0_2.a(params, "wifiScanEnabledOnColdBootFirstRequest")) {
        task.wifiScanOnColdBoot = params.getBoolean("wifiScanEnabledOnColdBootFirstRequest");
      }

      if (s0_2.a(params, "wifiScanEnable")) {
        task.wifiScanEnabled = params.getBoolean("wifiScanEnable");
      }
    } catch (Exception ignored) {
    }

    StorageCleaner networkOptions = requestManager.options;
    // The client is also stored in the static r0_2.i. Under the client's lock, its service is
    // created and started only while it is still null, so a service already present is not started
    // again.
    NetworkLocationClient networkClient = new NetworkLocationClient();
    requestManager.networkClient = networkClient;
    r0_2.i = networkClient;
    synchronized (networkClient) {
      Logger.debug("nlclient", "nl init");
      if ((NetworkLocator) networkClient.service == null) {
        networkClient.service = new NetworkLocator(networkOptions);
        ((NetworkLocator) networkClient.service).start();
      }
    }

    this.requestManager = requestManager;
    // The request manager reports through a LocationListener2 built with 100 and this client.
    this.requestManager.listener = new LocationListener2(100, this);
  }

  @Override
  public final void onLocation(AmapLocation location) {
    AbstractLocationListener listener = this.locationListener;
    if (listener != null) {
      listener.onLocationChanged(location);
    }

    this.dispatcher.sendMessageWithObject(1, location);
  }

  @Override
  public final void onSubLocation(AmapLocation location) {
    AbstractLocationListener listener = this.locationListener;
    if (listener != null) {
      listener.onSubLocationReport(location);
    }

    this.dispatcher.sendMessageWithObject(2, location);
  }

  @Override
  public final void onTimeout() {
    Logger.debug("oriloc", "no loc timeout");
    NetworkRequestManager manager = this.requestManager;
    if (manager.running) {
      manager.handleTimeout();
    }

  }

  /**
   * Stops the request manager, the GNSS provider and any fence manager in that order, then
   * releases the driving detector singleton and sets stopped.
   */
  public final synchronized void stop() {
    Logger.info("oriloc", "stop");
    this.requestManager.stop();
    this.locator.stop();
    BaseLocationComponent fence = this.fenceManager;
    if (fence != null) {
      fence.stop();
    }

    DrivingDetector.getInstance().release();
    this.stopped = true;
  }
}

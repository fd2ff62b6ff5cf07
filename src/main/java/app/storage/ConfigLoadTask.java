/*
 * Applies cloud-delivered JSON settings to process-wide static state, with the target chosen by
 * the mode given at construction. Mode 0 builds a new OfflineConfig from hard-coded defaults. It
 * then overrides fields from the "l" section of CloudConfig.store and publishes the result as
 * OfflineSettings.current. Any other mode reads the "nl" section and writes range-clamped values
 * into AppUtils, ApsLocator and CacheSettings. resetOfflineConfig clears the preference keys that
 * mode 0 writes.
 */
package app.storage;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.cache.CacheSettings;
import config.CloudConfig;
import config.ConfigListener;
import app.device.AppUtils;
import app.executor.PrefStore;
import app.executor.StringUtils;
import app.galretec.util.ApsLocator;
import logging.Logger;
import app.offline.OfflineConfig;
import app.offline.OfflineSettings;

import org.json.JSONObject;

public final class ConfigLoadTask extends ConfigListener {
    /**
     * Selects the branch in both loadConfig and resetOfflineConfig: 0 handles the offline section,
     * any other value the network section.
     */
    public final int mode;

    public ConfigLoadTask(String str, int mode) {
        super(str);
        this.mode = mode;
    }

    @Override
    public void loadConfig() {
        switch (this.mode) {
            case 0:
                JSONObject section = CloudConfig.store.getJson("l", new JSONObject());
                // Defaults are set first because each opt call below falls back to the field's
                // current value, so an absent key keeps these numbers; for example a section
                // without lomwn leaves maxWifiNum at 8.
                OfflineConfig config = new OfflineConfig();
                config.enabled = true;
                config.collectTime = 0L;
                config.collectAll = false;
                config.triggerTimes = 6;
                config.maxWifiNum = 8;
                config.maxRetryTimes = 10;
                config.maxNoWifiRetryTimes = 5;
                config.maxNoPointRetries = 100;
                config.noFilterData = false;
                config.uploadQuota = 3;
                config.scoreDecay = 0.95f;
                config.scoreThreshold = 100;
                config.searchRadius = 1000.0f;
                config.cellMaxAge = 60;
                config.wifiMaxAge = 16;
                config.gpsOfflineEnabled = false;
                config.randomDelay = 0;
                // Without a section the defaults are published as they stand, with enabled left
                // true.
                if (section == null) {
                    r0_2.v(true);
                    OfflineSettings.current = config;
                    return;
                }
                // Unlike the other fields, enabled falls back to a literal true rather than to its
                // current value, and the result is passed to r0_2.v before the rest are read.
                config.enabled = section.optBoolean("loe", true);
                r0_2.v(config.enabled);
                config.collectTime = section.optLong("loct", config.collectTime);
                config.collectAll = section.optBoolean("loca", config.collectAll);
                config.triggerTimes = section.optInt("lott", config.triggerTimes);
                config.maxWifiNum = section.optInt("lomwn", config.maxWifiNum);
                try {
                    String placeList = section.optString("locpl", "");
                    if (!StringUtils.isEmpty(placeList)) {
                        placeList.split(",");
                    }
                } catch (Exception e) {
                }
                config.maxRetryTimes = section.optInt("lomrt", config.maxRetryTimes);
                config.maxNoWifiRetryTimes = section.optInt("lomnwrt", config.maxNoWifiRetryTimes);
                config.maxNoPointRetries = section.optInt("lomnpr", config.maxNoPointRetries);
                config.noFilterData = section.optBoolean("lonfd", config.noFilterData);
                config.uploadQuota = section.optInt("louq", config.uploadQuota);
                config.scoreThreshold = section.optInt("sfe", config.scoreThreshold);
                // The float values arrive as strings. getString throws when sdecay is absent and
                // parseFloat throws on text such as "abc", and in either case the catch keeps the
                // 0.95 default; sradius below behaves the same with 1000.0.
                try {
                    config.scoreDecay = Float.parseFloat(section.getString("sdecay"));
                } catch (Exception e2) {
                }
                try {
                    config.searchRadius = Float.parseFloat(section.getString("sradius"));
                } catch (Exception e3) {
                }
                config.cellMaxAge = section.optInt("cage", config.cellMaxAge);
                config.wifiMaxAge = section.optInt("wage", config.wifiMaxAge);
                config.gpsOfflineEnabled = section.optBoolean("logoe", false);
                Logger.offlineUrl = section.optString("offline_url", Logger.offlineUrl);
                config.randomDelay = section.optInt("odrt", config.randomDelay);
                // The random delay and the peak-time string are also persisted in PrefStore;
                // resetOfflineConfig clears these same two keys.
                PrefStore.putInt(config.randomDelay, "offline_randomtime_key");
                PrefStore.putString("offline_peaktime_key", section.optString("opeaktime", ""));
                Logger.offlineUrl = section.optString("offline_url", Logger.offlineUrl);
                // The config is assigned only after every override has been written into it.
                OfflineSettings.current = config;
                return;

            default:
                JSONObject cache = CloudConfig.store.getJson("nl", new JSONObject());
                if (cache != null) {
                    JSONObject cacheObj = cache;
                    // Any exception in this block, such as a NumberFormatException from offdist,
                    // is logged and ends the update; fields already written keep their new values
                    // and later ones stay unchanged.
                    try {
                        // Each numeric value is clamped as min(max(v, low), high): clql = 0
                        // becomes 1 and clql = 80 becomes 50. A missing key keeps the current
                        // value, which is then clamped too.
                        AppUtils.maxRetries = Math.min(Math.max(cacheObj.optInt("clql", AppUtils.maxRetries), 1), 50);
                        AppUtils.batchSize = Math.min(Math.max(cacheObj.optInt("clmgd", AppUtils.batchSize), 1), 100);
                        AppUtils.lastUpdateInterval = Math.min(Math.max(cacheObj.optLong("clmgt", AppUtils.lastUpdateInterval), 1L), 100L);
                        AppUtils.minSampleCount = Math.min(Math.max(cacheObj.optInt("clmg", AppUtils.minSampleCount), 1), 50);
                        AppUtils.cacheExpirySeconds = Math.min(Math.max(cacheObj.optLong("clmt", AppUtils.cacheExpirySeconds), 3600L), 259200L);
                        AppUtils.maxEntries = Math.min(Math.max(cacheObj.optInt("clwmx", AppUtils.maxEntries), 1), 200);
                        AppUtils.pageSize = Math.min(Math.max(cacheObj.optInt("clcmx", AppUtils.pageSize), 1), 50);
                        // olinter is capped at 60 and then multiplied by 1000, so 30 gives 30000
                        // and 90 gives 60000.
                        AppUtils.lastSyncTime = Math.min(cacheObj.optLong("olinter", AppUtils.lastSyncTime), 60L) * 1000L;
                        AppUtils.loggingEnabled = cacheObj.optBoolean("nprotocol", AppUtils.loggingEnabled);
                        AppUtils.debugMode = cacheObj.optBoolean("ipv6", AppUtils.debugMode);
                        ApsLocator.authUrl = cacheObj.optString("aos", ApsLocator.authUrl);
                        ApsLocator.apsUrl = cacheObj.optString("aps", ApsLocator.apsUrl);
                        String version = cacheObj.optString("ver", AppUtils.sdkVersion);
                        // The version is accepted only when it occurs as text inside "5.6,5.7", as
                        // "5.6" or "5.7" do; a value such as "6.0" leaves sdkVersion unchanged.
                        if ("5.6,5.7".contains(version)) {
                            AppUtils.sdkVersion = version;
                        }
                        AppUtils.initialized = cacheObj.optBoolean("sensor", AppUtils.initialized);
                        AppUtils.maxRadius = Float.parseFloat(cacheObj.optString("offdist", String.valueOf(AppUtils.maxRadius)));
                        JSONObject cacheSection = cacheObj.optJSONObject("cache");
                        if (cacheSection != null) {
                            CacheSettings.apply(cacheSection);
                        }
                        AppUtils.gridTable = PrefStore.putString("nl_peaktime_key", cacheObj.optString("peaktime", ""));
                        AppUtils.useCache = cacheObj.optBoolean("newStrategy", AppUtils.useCache);
                        AppUtils.autoRefresh = cacheObj.optBoolean("llut", AppUtils.autoRefresh);
                        AppUtils.reportingEnabled = cacheObj.optBoolean("semanticsOffline", AppUtils.reportingEnabled);
                        return;
                    } catch (Throwable e) {
                        Logger.error("CloudConfig", e);
                    }
                }
                return;
        }
    }

    @Override
    public void resetOfflineConfig() {
        switch (this.mode) {
            case 0:
                // Only mode 0 has anything to reset: it clears the two preference keys written by
                // loadConfig and passes false to r0_2.v. Mode 1 and every other mode do nothing.
                PrefStore.putString("offline_peaktime_key", "");
                PrefStore.putInt(0, "offline_randomtime_key");
                r0_2.v(false);
                return;

            case 1:
                return;

            default:
        }
    }
}

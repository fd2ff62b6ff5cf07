/*
 * Applies an auth-config callback to local settings. It saves the auth result, passes
 * `ConfigHolder.authInfo` to a listener, then reads the option object in `authConfig.b` block by
 * block. Each block writes to one `SharedPreferences.Editor` and may update static fields in
 * `ConfigHolder`. Each inline block has its own try, so a bad or missing key stops only that
 * block. All edits are applied together once, in `finally`, even when parsing throws.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.crypto.tink.shaded.protobuf.s0_2;
import com.loc.a2_2;
import com.loc.o0_2;
import com.loc.z0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 响应鉴权配置。
 */
public final class AuthConfigApplier implements o0_2.b_2
{

    /**
     * Used for the editor lookup and for delivering the listener info.
     */
    public final Context context;

    public AuthConfigApplier(Context context) {
        this.context = context;
    }


    @Override
    public void onReceiveAuthConfig(final o0_2.c_2 authConfig) {
        // Declared before the try so `finally` can apply whatever was written before a failure.
        SharedPreferences.Editor sharedPref = null;

        try {
            sharedPref = s0_2.S(context, "pref");
            ConfigHolder.saveAuthResult(authConfig, sharedPref);

            // Nested so that a failure while delivering auth info does not skip the option parsing
            // below.
            try {
                z0 listenerInfo = SessionTask.createCodecInfo();
                listenerInfo.a(ConfigHolder.authInfo);
                a2_2.a(context, listenerInfo);
            } catch (Throwable e2) {
            }

            JSONObject json = authConfig.b;
            // With no option object only the saved auth result is kept; `finally` still applies
            // it.
            if (json == null) {
                return;
            }

            // 解析配置
            ConfigHolder.applyContextOptions(context, json, sharedPref);
            // These `ConfigHolder` steps run in a fixed order, interleaved with the inline blocks,
            // all on the same editor.
            ConfigHolder.applyEarlyOptions(json, sharedPref);
            ConfigHolder.applyFollowingOptions(json, sharedPref);
            try {
                JSONObject jsonObject = json.optJSONObject("15O");
                if (jsonObject != null) {
                    boolean isAble = o0_2.a(jsonObject.optString("able"), false);
                    if (isAble) {
                        // 获取厂商列表
                        JSONArray jsonArray = jsonObject.optJSONArray("fl");
                        // The manufacturer check is a substring match over the array's JSON text,
                        // not a per-element comparison. A missing or empty list counts as a match.
                        if (jsonArray == null || jsonArray.length() <= 0
                                || jsonArray.toString().contains(Build.MANUFACTURER)) {
                            // `iv` is in seconds. A missing `iv` gives 30 * 1000 = 30000 ms.
                            ConfigHolder.intervalMs = jsonObject.optInt("iv", 30) * 1000; // 转换为ms单位
                        } else {
                            // -1 is the value stored for "disabled", both here and when `able` is
                            // false.
                            ConfigHolder.intervalMs = -1;
                        }
                    } else {
                        ConfigHolder.intervalMs = -1;
                    }
                    // Persisted only when `15O` is present; otherwise the stored value is left
                    // untouched.
                    s0_2.Q(sharedPref, "awsi", ConfigHolder.intervalMs);
                }
            } catch (Throwable e) {
            }

            try {
                final JSONObject safeLogConfig = json.optJSONObject("15U");
                if (safeLogConfig != null) {
                    // Unlike the other blocks, `able` falls back to true here.
                    final boolean safeLogAllow = o0_2.a(safeLogConfig.optString("able"), true);
                    final int safeLogCount = safeLogConfig.optInt("yn", ConfigHolder.defaultCount);
                    // Keeps the current `serverTime` when `sysTime` is absent, so an older value
                    // is re-saved.
                    ConfigHolder.serverTime = safeLogConfig.optLong("sysTime", ConfigHolder.serverTime);
                    s0_2.O(sharedPref, "15ua", safeLogAllow);
                    s0_2.P(sharedPref, "15un", safeLogCount);
                    s0_2.Q(sharedPref, "15ust", ConfigHolder.serverTime);
                }
            } catch (Throwable e) {
            }
            ConfigHolder.applyLateOptions(json, sharedPref);
            ConfigHolder.applyFinalOptions(json, sharedPref);
			try {
				// `getJSONObject` throws when `197` is missing, and the catch then skips this
				// whole block.
				JSONObject ipObject = json.getJSONObject("197");
				if (ipObject != null) {
					final boolean ipconfigAllow = o0_2.a(ipObject.optString("able"), false);
					s0_2.O(sharedPref, "197a", ipconfigAllow);
					if (ipconfigAllow) {
						// Versions are stored only while allowed. Otherwise they are overwritten
						// with empty strings so stale versions are not kept.
						s0_2.R(sharedPref, "197dv", ipObject.optString("sv", ""));
						s0_2.R(sharedPref, "197tv", ipObject.optString("tv", ""));
					} else {
						// 清空缓存版本
						s0_2.R(sharedPref, "197dv", "");
						s0_2.R(sharedPref, "197tv", "");
					}
				}
			} catch (Throwable e) {
			}
            try {
                // Same as `197`: a missing `1A6` key throws and skips the block.
                JSONObject ipObject = json.getJSONObject("1A6");
                if (ipObject != null) {
                    final boolean icAllow = o0_2.a(ipObject.optString("ic"), false);
                    s0_2.O(sharedPref, "1A6", icAllow);
                    // Mirrors the saved flag in memory so later readers need not reload
                    // preferences.
                    ConfigHolder.icEnabled = icAllow;
                }
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        } finally {
            if (sharedPref != null) {
                try {
                    // A single `apply` commits every edit above asynchronously.
                    sharedPref.apply();
                } catch (Throwable e) {

                }
            }
        }
    }
}

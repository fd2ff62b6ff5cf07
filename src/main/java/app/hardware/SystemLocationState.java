/*
 * Answers permission and device-state queries and watches system broadcasts for a state callback.
 * Permission checks go through SystemServices, while power, airplane-mode and location-switch
 * queries read system services and settings and turn errors into false. registerStateCallback
 * turns the callback's flag bits into broadcast actions and an optional settings observer,
 * replacing any earlier registration, and unregisterStateCallback removes both. The two registered
 * flags track what is live. scheduleUpdate debounces update messages through a lazily created
 * handler.
 */
package app.hardware;

import app.executor.StringUtils;
import app.media.worker.LooperHolder;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import app.engine.TaggedHolder;
import logging.Logger;
import probe.HuaweiGnssProbe;
import probe.MiuiGnssProbe;
import probe.SdkGnssProbe;
import probe.SdkGnssProbeR;
import app.receivers.NetworkCallback;
import app.sensor.EventCallback;
import registry.NotificationRegistry;
import app.system.SystemServices;
import state.StateCallback;
import state.SystemStateProvider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public final class SystemLocationState implements SystemStateProvider {
    /**
     * Set by registerStateCallback; its flags decide which broadcasts and settings are watched.
     */
    public StateCallback stateCallback;
    public EventCallback wifiScanObserver;
    /**
     * Created on first use by scheduleUpdate and reused afterwards.
     */
    public TaggedHolder handlerHolder;
    /**
     * These two flags ensure re-registration and unregistration only try to remove what was
     * actually added.
     */
    public boolean observerRegistered;
    public boolean receiverRegistered;
    public NetworkCallback stateReceiver;

    @Override // state.SystemStateProvider
    public final boolean hasCoarseLocationPermission() {
        return SystemServices.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override // state.SystemStateProvider
    public final boolean hasFineLocationPermission() {
        return SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override // state.SystemStateProvider
    public final boolean hasLocationPermission() {
        return SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION") || SystemServices.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override // state.SystemStateProvider
    public final boolean hasPhoneStatePermission() {
        return SystemServices.hasPermission("android.permission.READ_PHONE_STATE");
    }

    @Override // state.SystemStateProvider
    public final boolean hasStoragePermission() {
        return SystemServices.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override // state.SystemStateProvider
    public final boolean hasBackgroundLocationPermission() {
        return SystemServices.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    @Override // state.SystemStateProvider
    public final boolean isPowerSaveMode() {
        // A missing PowerManager reads as power saving off.
        PowerManager manager = (PowerManager) ((Context) r0_2.k).getSystemService("power");
        return manager != null && manager.isPowerSaveMode();
    }

    @Override // state.SystemStateProvider
    public final boolean isNetworkMetered() {
        return SystemServices.getConnectivityManager().isActiveNetworkMetered();
    }

    @Override // state.SystemStateProvider
    public final boolean isAirplaneModeOn() {
        ContentResolver contentResolver = ((Context) r0_2.k).getContentResolver();
        try {
            // airplane_mode_on defaults to 0, any nonzero value counts as on, and any error reads
            // as off.
            return Settings.Global.getInt(contentResolver, "airplane_mode_on", 0) != 0;
        } catch (SecurityException e) {
            Logger.error(e, "systemphnprd", "");
            return false;
        } catch (Throwable e) {
            Logger.error(e, "systemphnprd", "");
            return false;
        }
    }

    @Override // state.SystemStateProvider
    public final boolean isScreenInteractive() {
        // Double-checked lazy initialisation caches the PowerManager in SystemServices under a
        // lock on SystemServices.class, so later calls skip the lock.
        if (SystemServices.powerManager == null) {
            synchronized (SystemServices.class) {
                if (SystemServices.powerManager == null) {
                    SystemServices.powerManager = (PowerManager) ((Context) r0_2.k).getApplicationContext().getSystemService("power");
                }
            }
        }
        if (SystemServices.powerManager == null) {
            Logger.severe("SystemServerHelper", "get null power manager");
        }
        return SystemServices.powerManager.isInteractive();
    }

    // True when only an approximate location is available to the app
    @Override // state.SystemStateProvider
    public final boolean isLocationDim() {
        // Only the first matching platform branch is consulted, in the order S, R, Q, then MIUI.
        // The Q and MIUI branches first refresh their cached flag from a permission check when the
        // probe is enabled.
        boolean isProviderDim = false;
        if (StringUtils.isPlatformS()) {
            if (SdkGnssProbe.isReady()) {
                isProviderDim = SdkGnssProbe.approximate;
            }
        } else if (StringUtils.isPlatformR()) {
            if (SdkGnssProbeR.isReady()) {
                isProviderDim = SdkGnssProbeR.approximate;
            }
        } else if (StringUtils.isPlatformQ()) {
            if (HuaweiGnssProbe.isReady()) {
                if (HuaweiGnssProbe.enabled && HuaweiGnssProbe.isReady()) {
                    HuaweiGnssProbe.approxPermission = SystemServices.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
                }
                isProviderDim = HuaweiGnssProbe.approxPermission;
            }
        } else if (MiuiGnssProbe.isReady() && MiuiGnssProbe.isSupported()) {
            if (MiuiGnssProbe.enabled && MiuiGnssProbe.isSupported()) {
                MiuiGnssProbe.approxPermission = SystemServices.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
            }
            isProviderDim = MiuiGnssProbe.approxPermission;
        }
        // Separately, API 31+ with coarse but not fine permission also counts, as when the user
        // grants only approximate location.
        return isProviderDim || (Build.VERSION.SDK_INT >= 31 && !hasFineLocationPermission() && hasCoarseLocationPermission());
    }

    @Override // state.SystemStateProvider
    public final boolean isLocationSwitchOn() {
        try {
            // API 28+ reads the system switch directly. Older versions need a nonzero
            // location_mode and either the gps or network provider enabled. Exceptions read as
            // off.
            if (Build.VERSION.SDK_INT >= 28) {
                return SystemServices.getLocationManager().isLocationEnabled();
            }
            if (Settings.Secure.getInt(((Context) r0_2.k).getContentResolver(), "location_mode", 0) != 0 && (SystemServices.getLocationManager().isProviderEnabled("gps") || SystemServices.getLocationManager().isProviderEnabled("network"))) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override // state.SystemStateProvider
    public final boolean registerStateCallback(StateCallback stateCallback, LooperHolder looperHolder) {
        this.stateCallback = stateCallback;
        // Flag bits map to actions: 1 location providers and mode, 2 airplane mode, 4
        // connectivity, 8 Wi-Fi state and scan-always requests, 16 Wi-Fi network state, 32 screen
        // on/off, 64 shutdown, 256 Bluetooth adapter state. Bit 128 uses a settings observer
        // instead of a broadcast. For example, flags 33 (1|32) add four actions.
        long fbits = stateCallback.getFlags();
        IntentFilter filter = new IntentFilter();
        if ((fbits & 1) == 1) {
            filter.addAction("android.location.PROVIDERS_CHANGED");
            filter.addAction("android.location.MODE_CHANGED");
        }
        if ((2 & fbits) == 2) {
            filter.addAction("android.intent.action.AIRPLANE_MODE");
        }
        if ((4 & fbits) == 4) {
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        }
        if ((8 & fbits) == 8) {
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE");
        }
        if ((16 & fbits) == 16) {
            filter.addAction("android.net.wifi.STATE_CHANGE");
        }
        if ((32 & fbits) == 32) {
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
        }
        if ((64 & fbits) == 64) {
            filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        }
        if ((256 & fbits) == 256) {
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        }
        // The earlier receiver and observer are removed first so that repeated calls do not
        // register them twice.
        if (this.receiverRegistered) {
            try {
                ((Context) r0_2.k).unregisterReceiver(this.stateReceiver);
            } catch (Exception e) {
                Logger.error(e, "systemphnprd", "");
            }
        }
        if (this.observerRegistered) {
            try {
                ((Context) r0_2.k).getContentResolver().unregisterContentObserver(this.wifiScanObserver);
            } catch (Exception e) {
                Logger.error(e, "systemphnprd", "");
            }
        }
        boolean res = false;
        // Watches only the wifi_scan_always_enabled setting itself, not descendant URIs.
        if ((fbits & 128) == 128) {
            try {
                ((Context) r0_2.k).getContentResolver().registerContentObserver(Settings.Global.getUriFor("wifi_scan_always_enabled"), false, this.wifiScanObserver);
                this.observerRegistered = true;
                res = true;
            } catch (Exception e) {
                Logger.error(e, "systemphnprd", "");
            }
        }
        // With no actions, no receiver is registered and the result depends only on the observer:
        // flags 128 return true, flags 0 return false.
        if (filter.countActions() > 0) {
            try {
                // API 34 requires an explicit export flag for runtime receivers, and 2 is
                // Context.RECEIVER_EXPORTED.
                if (Build.VERSION.SDK_INT >= 34) {
                    ((Context) r0_2.k).registerReceiver(this.stateReceiver, filter, 2);
                } else {
                    ((Context) r0_2.k).registerReceiver(this.stateReceiver, filter);
                }
                this.receiverRegistered = true;
                // A registered receiver returns true whether or not the observer step succeeded.
                return true;
            } catch (Exception e) {
                Logger.error(e, "systemphnprd", "");
            }
        }
        return res;
    }

    /**
     * The broadcast receiver and the content observer are removed here. Always returns true.
     */
    @Override // state.SystemStateProvider
    public final boolean unregisterStateCallback(StateCallback stateCallback) {
        if (this.observerRegistered) {
            try {
                ((Context) r0_2.k).getContentResolver().unregisterContentObserver(this.wifiScanObserver);
            } catch (Exception e) {
                Logger.error(e, "systemphnprd", "");
            }
            // Each flag is cleared even when removal threw, so a later call will not retry that
            // removal.
            this.observerRegistered = false;
        }
        if (this.receiverRegistered) {
            try {
                ((Context) r0_2.k).unregisterReceiver(this.stateReceiver);
            } catch (Exception e) {
                Logger.error(e, "systemphnprd", "");
            }
            this.receiverRegistered = false;
            return true;
        }
        return true;
    }

    @Override // state.SystemStateProvider
    public final int getNoValue() {
        return -1;
    }

    // Lazily creates the handler, then replaces any pending message of this type with one delayed by a second
    public static void scheduleUpdate(SystemLocationState state, int msgType) {
        // The holder is built once under the class lock, with a NotificationRegistry bound to this
        // state and code 22.
        if (state.handlerHolder == null) {
            synchronized (SystemLocationState.class) {
                if (state.handlerHolder == null) {
                    state.handlerHolder = r0_2.c.a(
                        r0_2.j, new NotificationRegistry(state, 22));
                }
            }
        }
        // Removing first makes this a debounce. Calls at 0 ms and 500 ms leave one message due at
        // 1500 ms, so a burst of calls yields a single delivery one second after the last.
        state.handlerHolder.removeMessages(msgType);
        state.handlerHolder.sendMessageDelayed(msgType, 0, null, 1000L);
    }
}

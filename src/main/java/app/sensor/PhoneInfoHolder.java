/*
 * Exposes PhoneInfoSource as one shared INSTANCE that forwards operator, SIM, signal, cell list,
 * network type and scan calls to a PhoneState built on first use. createInstance caches the phone
 * service once in SystemServices, copies it and the SIM info into the state, and adds a cell info
 * callback on newer API levels. It adds a signal callback when the current thread has a Looper and
 * otherwise posts a task. It reads the sys_priorityNewApi flag last.
 */
package app.sensor;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.hardware.PhoneState;
import app.media.worker.LooperHolder;
import app.tasks.BackgroundTask;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import logging.Logger;

import app.callbacks.CellInfoCallback;
import app.callbacks.SignalCallback;

import app.system.SystemServices;

import app.cellapi.CellScanCallback;
import app.telephony.PhoneInfoSource;

import config.CloudConfig;

import java.util.List;

public final class PhoneInfoHolder extends LazySingleton implements PhoneInfoSource {
    public static final PhoneInfoHolder INSTANCE = new PhoneInfoHolder();

    @Override public final String getOperator() {
        return ((PhoneInfoSource) getInstance()).getOperator();
    }
    @Override public final boolean isSimReady() {
        return ((PhoneInfoSource) getInstance()).isSimReady();
    }
    @Override public final int getSignalLevel() {
        return ((PhoneInfoSource) getInstance()).getSignalLevel();
    }

    @Override public final Object createInstance() {
        PhoneState state = new PhoneState();
        state.lastUpdate = 0L;
        state.newApiEnabled = false;
        // Double-checked on SystemServices.class so that only one thread looks up the phone
        // service; later calls reuse the cached manager.
        if (SystemServices.telephonyManager == null) {
            synchronized (SystemServices.class) {
                if (SystemServices.telephonyManager == null) {
                    SystemServices.telephonyManager = (TelephonyManager) ((Context) r0_2.k)
                            .getApplicationContext().getSystemService("phone");
                }
            }
        }
        // A null manager is only logged; the state is still built, with a null telephonyManager.
        if (SystemServices.telephonyManager == null) {
            Logger.warn("SystemServerHelper", "get null phone manager");
        }
        state.telephonyManager = SystemServices.telephonyManager;
        state.simInfo = SystemServices.getSimInfo();
        // API level 29 is Android 10; below it, no CellInfoCallback is created and the field keeps
        // its default.
        if (Build.VERSION.SDK_INT >= 29) {
            state.cellInfoCallback = new CellInfoCallback(state, 1);
        }
        if (Looper.myLooper() == null) {
            // no looper on this thread: hand the setup to a scheduler
            r0_2.c.a(r0_2.j, null).post(new BackgroundTask(state, 29));
        } else {
            // On this branch, signalCallback is set before createInstance returns; on the other
            // branch, the state is returned without it.
            state.signalCallback = new SignalCallback(state, 1);
        }
        // Read last, so newApiEnabled stays false during the setup above and is false when the key
        // is missing.
        state.newApiEnabled = CloudConfig.store.getBoolean("sys_priorityNewApi", false);
        return state;
    }

    @Override public final boolean onCellUpdate(CellScanCallback cellInfo, LooperHolder looperHolder) {
        return ((PhoneInfoSource) getInstance()).onCellUpdate(cellInfo, looperHolder);
    }
    @Override public final boolean isCellValid(CellScanCallback cellInfo) {
        return ((PhoneInfoSource) getInstance()).isCellValid(cellInfo);
    }
    @Override public final List getCellList() {
        return ((PhoneInfoSource) getInstance()).getCellList();
    }
    @Override public final int getNetworkType() {
        return ((PhoneInfoSource) getInstance()).getNetworkType();
    }
    @Override public final int getCellCount() {
        return ((PhoneInfoSource) getInstance()).getCellCount();
    }
    @Override public final boolean startScan() {
        return ((PhoneInfoSource) getInstance()).startScan();
    }
    @Override public final void notifyRead() {
        ((PhoneInfoSource) getInstance()).notifyRead();
    }
}

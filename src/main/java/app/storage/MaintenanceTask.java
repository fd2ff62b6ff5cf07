/*
 * Runnable whose body is picked by the id fixed at construction, so one class serves as several
 * scheduled jobs. These jobs start scans, report the GNSS hardware name and the cpuinfo Hardware
 * line through ApsLocator, and resume paused collection. Others drain the work queue, rearm a
 * delayed task, and refresh permission or probe state.
 */
package app.storage;

import android.os.Build;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.collection.CollectionListener;
import app.collection.CollectionManager;
import app.collection.CollectionManagerProxy;
import app.collection.proxy.CollectionRegistry;
import events.DelayedTask;
import app.device.AppUtils;
import app.executor.StringUtils;
import app.json.merge.JumpAlert;
import app.galretec.dispatch.IpcContext;
import app.galretec.util.ApsLocator;
import logging.Logger;
import state.SystemStateProvider;
import app.media.worker.LooperHolder;
import app.config.BuildConfig;
import app.queue.WorkQueue;
import app.system.SystemServices;
import app.timer.RetryTimer;
import location.service.LocationHub;
import probe.HuaweiGnssProbe;
import probe.MiuiGnssProbe;
import probe.SdkGnssProbe;
import probe.SdkGnssProbeR;

import java.io.File;
import java.util.ArrayList;

/**
 * The work depends on taskId. Ids 0 to 11 are handled below, and any other id refreshes
 * SdkGnssProbeR.
 */
public final class MaintenanceTask implements Runnable {
    /**
     * Read on each run; a given instance always performs the same job.
     */
    public final int taskId;

    public MaintenanceTask(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        switch (this.taskId) {
            case 0:
                // Case 0 starts a scan only on API 29 and above, while case 1 starts one
                // unconditionally.
                if (BuildConfig.sdkInt() >= 29) {
                    r0_2.d.e().startScan();
                }
                return;

            case 1:
                r0_2.d.e().startScan();
                return;

            case 2:
                try {
                    // getGnssHardwareModelName is available from API 28, hence the version check;
                    // an empty model name is not sent.
                    if (Build.VERSION.SDK_INT >= 28) {
                        String gnssModel = SystemServices.getLocationManager().getGnssHardwareModelName();
                        if (!StringUtils.isEmpty(gnssModel)) {
                            ApsLocator.logBytesToSink(102133, gnssModel.getBytes());
                        }
                    }
                    ArrayList cpuLines = StringUtils.readLines(new File("/proc/cpuinfo"));
                    // Lines are walked from the end, so when several contain Hardware the last of
                    // them is sent, and the method returns at that first match; a read failure or
                    // no matching line sends nothing.
                    for (int i = cpuLines.size() - 1; i >= 0; i--) {
                        String currentLine = (String) cpuLines.get(i);
                        if (currentLine.contains("Hardware")) {
                            ApsLocator.logBytesToSink(102134, currentLine.getBytes());
                            return;
                        }
                    }
                } catch (Exception e) {}
                return;

            case 3:
                if (ApsLocator.gatewayHolder != null) {
                    ApsLocator.gatewayHolder.gateway.getClass();
                }
                return;

            case 4: {
                // Collection is resumed only when the proxy is both started and paused, checked
                // under the proxy's lock so the test and the reset of paused happen together.
                LocationHub locationHub = CollectionRegistry.getInstance().hub;
                if (locationHub != null) {
                    CollectionManagerProxy injector = (CollectionManagerProxy) locationHub.first;
                    if (injector != null)
                        synchronized (injector) {
                            if (injector.started && injector.paused) {
                                CollectionManager updater = (CollectionManager) injector.manager;
                                updater.resume();
                                LocationHub locationHub2 = updater.hub;
                                if (locationHub2 != null) {
                                    // The hub's listener is registered again for state callbacks
                                    // and its retry timer is unstopped and scheduled with a delay
                                    // of 20, restarting the work the pause halted.
                                    IpcContext ipcContext = (IpcContext) locationHub2.second;
                                    SystemStateProvider sensorServices = r0_2.d.c();
                                    sensorServices.registerStateCallback(
                                            (CollectionListener) ipcContext.listener,
                                            (LooperHolder) ipcContext.looper);
                                    ((RetryTimer) ipcContext.timer).stopped = false;
                                    ((RetryTimer) ipcContext.timer).schedule(20L);
                                }
                                // paused is cleared even when updater.hub is null, so a later run
                                // does not attempt the resume again.
                                injector.paused = false;
                                Logger.info("CollectionManagerProxy", "collection resume");
                            }
                        }
                }
                // The work queue is drained under JumpAlert.lock whether or not collection was
                // resumed.
                synchronized (JumpAlert.lock) {
                    WorkQueue.drain();
                }
                if (AppUtils.locationCache != null) {
                    DelayedTask handler = AppUtils.locationCache;
                    synchronized (handler) {
                        // The delayed task is rearmed only on the change from not running to
                        // running: any pending post is removed and the task is posted again after
                        // 2500, so this path queues at most one.
                        if (!handler.running) {
                            handler.running = true;
                            if (handler.running) {
                                handler.executor.removeCallbacks(handler.task);
                                handler.executor.postDelayed(handler.task, 2500L);
                            }
                        }
                    }
                }
                return;
            }

            case 5:
                // Cases 5 and 10 perform the same check, and cases 6 and 11 likewise, so either id
                // of a pair has the same effect.
                if (HuaweiGnssProbe.isReady()) {
                    HuaweiGnssProbe.approxPermission = SystemServices.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
                }
                return;

            case 6:
                if (MiuiGnssProbe.isSupported()) {
                    MiuiGnssProbe.approxPermission = SystemServices.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
                }
                return;

            case 7:
                // Cases 7 and 8 both refresh SdkGnssProbe; case 9 and the default refresh
                // SdkGnssProbeR.
                SdkGnssProbe.refresh();
                return;

            case 8:
                SdkGnssProbe.refresh();
                return;

            case 9:
                SdkGnssProbeR.refresh();
                return;

            case 10:
                if (HuaweiGnssProbe.isReady()) {
                    HuaweiGnssProbe.approxPermission = SystemServices.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
                }
                return;

            case 11:
                if (MiuiGnssProbe.isSupported()) {
                    MiuiGnssProbe.approxPermission = SystemServices.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
                }
                return;

            default:
                SdkGnssProbeR.refresh();
                return;
        }
    }
}

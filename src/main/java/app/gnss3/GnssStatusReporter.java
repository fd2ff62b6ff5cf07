/*
 * Builds one '#'-separated GNSS-loss status line per run and uploads it through ApsLocator under
 * code 110133, then reposts itself on the monitor's handler every 60 seconds while the monitor is
 * active. The line always carries the getStatus code, the monitor's start time and a run counter.
 * When that status is non-negative, it also carries dim state, command mode and flags, driving
 * info, a satellite grade, raw SatelliteStats counts, stillness and a battery property. In modes
 * 5, 6, 7 and 11 a run may reset GNSS when cloud switches allow it, with resetState and
 * lastResetTime carried between runs.
 */
package app.gnss3;

import android.os.BatteryManager;

import app.context.AppContextHolder;
import app.engine.TaggedHolder;
import app.galretec.util.ApsLocator;
import app.sensor.LocationDimHolder;

import command.CommandConfig;

import config.CloudConfig;

import driving.DrivingDetector;
import driving.DrivingInfo;

import logging.Logger;

import state.SystemStateProvider;

import pairing.PairingKeyFactory;


import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public final class GnssStatusReporter implements Runnable {
    public final GpsLossMonitor monitor;
    public long lastResetTime;
    public byte resetState;

    public GnssStatusReporter(GpsLossMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Satellite grade: 0 no recent data, 1 satellites used in fix, 2 none seen,
        // 3 none with signal, 4 fewer than three strong signals, 5 three or more
        int satelliteInfo = 1;
        r0_2.f.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        int status = GpsLossMonitor.getStatus();
        // Fields are joined by '#', and sub-fields by ',' or '_'.
        StringBuffer stringBuffer = new StringBuffer("v3#");
        stringBuffer.append(status);
        stringBuffer.append("#");
        stringBuffer.append(monitor.startTime);
        stringBuffer.append("_");
        GpsLossMonitor gnssGpslossMonitor = monitor;
        // The counter is read and then incremented, so the first line carries _0; the reset check
        // below sees the already incremented value.
        int count = gnssGpslossMonitor.count;
        gnssGpslossMonitor.count = count + 1;
        stringBuffer.append(count);
        stringBuffer.append("#");
        // A negative status (-1, -2 or -3 from getStatus) uploads only the prefix, start time and
        // counter, and leaves resetState untouched.
        if (status >= 0) {
            int[] stats = monitor.satelliteStats.getStats();
            // stats[0] is 0 only when getStats had no recent list, and -1 when no satellite was
            // used in the fix; the default grade 1 therefore covers the used-in-fix case.
            if (stats[0] == 0) {
                satelliteInfo = 0;
            } else if (stats[0] != 1) {
                if (stats[1] == 0) {
                    satelliteInfo = 2;
                } else if (stats[2] == 0) {
                    satelliteInfo = 3;
                } else if (stats[3] < 3) {
                    satelliteInfo = 4;
                } else {
                    satelliteInfo = 5;
                }
            }
            ((SystemStateProvider) r0_2.d.c()).getClass();
            LocationDimHolder gnssLocationDimHolder = LocationDimHolder.INSTANCE;
            stringBuffer.append(gnssLocationDimHolder.getDimLevel());
            stringBuffer.append(",");
            int mode = CommandConfig.mode;
            stringBuffer.append(mode);
            stringBuffer.append(",");
            stringBuffer.append(CommandConfig.foreground ? 1 : 0);
            stringBuffer.append(",");
            ((SystemStateProvider) r0_2.d.c()).getClass();
            stringBuffer.append(gnssLocationDimHolder.isDimAllowed() ? 1 : 0);
            stringBuffer.append(",");
            ((SystemStateProvider) r0_2.d.c()).getClass();
            stringBuffer.append(gnssLocationDimHolder.isDimLocked() ? 1 : 0);
            stringBuffer.append(",");
            DrivingInfo drivingInfo = DrivingDetector.getInstance().lastInfo;
            StringBuilder drivingText = new StringBuilder();
            if (drivingInfo != null) {
                drivingText.append(drivingInfo.state);
                drivingText.append("-");
                drivingText.append(drivingInfo.confidence);
                drivingText.append("-");
                drivingText.append(drivingInfo.speed);
                drivingText.append("-");
                drivingText.append(drivingInfo.heading);
                drivingText.append("-");
                drivingText.append(drivingInfo.timestamp);
            } else {
                drivingText.append("0");
            }
            stringBuffer.append(drivingText.toString());
            stringBuffer.append(",");
            stringBuffer.append(satelliteInfo);
            stringBuffer.append(",");
            stringBuffer.append(CommandConfig.sceneId);
            stringBuffer.append(",");
            stringBuffer.append(CommandConfig.sessionFlag);
            stringBuffer.append("#");
            // Stats are read again, so they can differ from the grade above if a new satellite
            // list arrived in between.
            int[] latestStats = monitor.satelliteStats.getStats();
            StringBuilder satelliteText = new StringBuilder();
            // Appends all five counts comma-joined, for example 1,8,7,4,4.
            for (int index = 0; index < 5; index++) {
                satelliteText.append(latestStats[index]);
                if (index < 4) {
                    satelliteText.append(",");
                }
            }
            stringBuffer.append(satelliteText.toString());
            stringBuffer.append("#-1#");
            CopyOnWriteArraySet listeners = CommandConfig.listeners;
            // Wall-clock seconds, not milliseconds.
            stringBuffer.append(currentTimeMillis / 1000);
            stringBuffer.append("#");
            int still;
            if (DrivingDetector.getInstance().stillness.isStill()) {
                still = 1;
            } else {
                still = 0;
            }
            stringBuffer.append(still);
            stringBuffer.append("#");
            r0_2.f.getClass();
            int intProperty;
            try {
                // Any failure, including a missing service, writes -1 for this field.
                intProperty = ((BatteryManager) AppContextHolder.applicationContext.getSystemService("batterymanager")).getIntProperty(4);
            } catch (Throwable ignored) {
                intProperty = -1;
            }
            stringBuffer.append(intProperty);
            stringBuffer.append("#-1#-1#");
            listeners = CommandConfig.listeners;
            try {
                JSONObject json = new JSONObject();
                json.put("matchTunnel", false);
                json.put("networktrace", still != 0);
                json.put("satelliteinfo", satelliteInfo);
                json.put("foreground", CommandConfig.foreground);
                ((SystemStateProvider) r0_2.d.c()).getClass();
                LocationDimHolder gnssLocationDimHolder2 = LocationDimHolder.INSTANCE;
                json.put("locationOn", gnssLocationDimHolder2.isDimLocked());
                ((SystemStateProvider) r0_2.d.c()).getClass();
                json.put("permissionOn", gnssLocationDimHolder2.isDimReady());
            } catch (Exception e) {
            }
            stringBuffer.append("-1#");
            // Reset is only considered in these modes. Each path needs its cloud switch set to 1,
            // and engnssresetall then chooses between broadcasting gnssreset_all and releasing the
            // location service.
            if (mode == 5 || mode == 6 || mode == 7 || mode == 11) {
                try {
                    String message;
                    CloudConfig configReader;
                    // resetState 2 selects the engnssresetup path; the state is consumed because
                    // every non-negative run sets it to -1 afterwards, whether or not a reset
                    // happened.
                    if (this.resetState == (byte) 2) {
                        configReader = CloudConfig.store;
                        if (configReader.getInt(0, "engnssresetup") == 1) {
                            if (configReader.getInt(0, "engnssresetall") == 1) {
                                PairingKeyFactory.statusListener.onStatusChanged("gnssreset_all", 0L, 0L, null);
                            } else {
                                r0_2.d.getLocationService().release();
                            }
                            this.lastResetTime = currentTimeMillis;
                            message = "reset gps as come out from tunnel";
                            Logger.info("gnssloss", message);
                        }
                    } else if (monitor.count > 1 && currentTimeMillis - this.lastResetTime > 300000) {
                        configReader = CloudConfig.store;
                        if (configReader.getInt(0, "engnssresetcn") == 1) {
                            if (configReader.getInt(0, "engnssresetall") == 1) {
                                PairingKeyFactory.statusListener.onStatusChanged("gnssreset_all", 0L, 0L, null);
                            } else {
                                r0_2.d.getLocationService().release();
                            }
                            this.lastResetTime = currentTimeMillis;
                            message = "reset gps as iod 2";
                            Logger.info("gnssloss", message);
                        }
                    }
                } catch (Exception e) {
                }
            }
            this.resetState = (byte) -1;
        }
        // The upload happens on every run, including runs with a negative status.
        ApsLocator.forwardToUploadLog(110133, stringBuffer.toString().getBytes());
        GpsLossMonitor gnssGpslossMonitor2 = monitor;
        TaggedHolder statusHandler = gnssGpslossMonitor2.handler;
        // Rescheduling ends once stop() clears active or no handler exists; stop() also removes a
        // pending post.
        if (statusHandler != null && gnssGpslossMonitor2.active) {
            statusHandler.postDelayed(gnssGpslossMonitor2.reporter, 60000);
        }
    }
}

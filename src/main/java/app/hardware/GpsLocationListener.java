/*
 * Receives fixes and provider events from LocationManager for a GnssProvider. Each GPS fix is
 * counted with stats events, converted through GnssProvider.buildAmapLocation and delivered to the
 * provider's locationCallback when one is set. The fix is then logged according to the provider's
 * filterPattern, and it triggers a post to the upload gateway when one is held. Provider enable,
 * disable and status events are forwarded to the same callback.
 */
package app.hardware;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import app.executor.StringUtils;
import app.location2.AbstractLocationListener;
import com.amap.location.support.bean.location.AmapLocation;
import command.CommandConfig;
import gateway.UploadGateway;
import logging.Logger;
import app.plugin.PluginHolder;
import app.galretec.util.ApsLocator;
import tracking.LocationDeliveryTracker;

import java.util.concurrent.CopyOnWriteArraySet;

public final class GpsLocationListener implements LocationListener {
    /**
     * Reused for every upload-log record and cleared with setLength(0) at the start of each one.
     */
    public final StringBuilder logBuilder = new StringBuilder();
    /**
     * elapsedRealtime of the last throttled log line; the initial 0 lets the first fix log.
     */
    public long lastWarnTime = 0;

    public final GnssProvider provider;

    public GpsLocationListener(GnssProvider provider) {
        this.provider = provider;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        AmapLocation tempLocation;
        // Null fixes and fixes from any provider other than "gps" are ignored.
        if (location == null || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return;
        }
        CopyOnWriteArraySet listeners = CommandConfig.listeners;
        ApsLocator.sendStatsEvent(102206);
        if (CommandConfig.mode == 5) {
            ApsLocator.sendStatsEvent(102306);
        }
        // Conversion happens only when a callback exists. Otherwise tempLocation stays null, and
        // the log record below omits its three trailing fields.
        if (this.provider.locationCallback != null) {
            tempLocation = GnssProvider.buildAmapLocation(this.provider, location);
            this.provider.locationCallback.onLocationChanged(tempLocation);
            LocationDeliveryTracker.markDelivered();
        } else {
            tempLocation = null;
        }
        if (StringUtils.isBlank(this.provider.filterPattern)) {
            // Without a filter pattern, only log a received fix at most every ten seconds
            if (SystemClock.elapsedRealtime() - this.lastWarnTime >= 10000) {
                Logger.info("sysgnssprd", "rec gps:" + location.getLatitude() + "," + location.getLongitude() + "," + location.getTime());
                this.lastWarnTime = SystemClock.elapsedRealtime();
            }
        } else if (this.provider.filterPattern.equals("#") || this.provider.filterPattern.contains("#" + CommandConfig.mode + "#")) {
            this.logBuilder.setLength(0);
            this.logBuilder.append(SystemClock.elapsedRealtime()).append("#");
            this.logBuilder.append(System.currentTimeMillis()).append("#");
            this.logBuilder.append(location.getTime()).append("#");
            // Coordinates are scaled by one million and truncated to int, so 116.397428 becomes
            // 116397428.
            this.logBuilder.append((int) (location.getLongitude() * 1000000.0d)).append("#");
            this.logBuilder.append((int) (location.getLatitude() * 1000000.0d)).append("#");
            this.logBuilder.append(location.getAccuracy()).append("#");
            this.logBuilder.append(location.getSpeed()).append("#");
            this.logBuilder.append(location.getBearing()).append("#");
            if (tempLocation != null) {
                this.logBuilder.append(tempLocation.b).append("#");
                this.logBuilder.append(tempLocation.c).append("#");
                this.logBuilder.append(tempLocation.b("satelliteCount")).append("#");
            }
            ApsLocator.forwardToUploadLog(110169, this.logBuilder.toString().getBytes());
        }
        // When a gateway holder is present, a post is sent for every accepted GPS fix, whether or
        // not it was delivered or logged.
        if (ApsLocator.gatewayHolder != null) {
            ((UploadGateway) ApsLocator.gatewayHolder.gateway).postJump(null, 110122, 20000);
            Logger.debug("upwrap", PluginHolder.describe(110122, null));
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
        AbstractLocationListener onProviderEnabled = this.provider.locationCallback;
        if (onProviderEnabled != null) {
            onProviderEnabled.onProviderEnabled(provider);
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
        AbstractLocationListener onProviderDisabled = this.provider.locationCallback;
        if (onProviderDisabled != null) {
            onProviderDisabled.onProviderDisabled(provider);
        }
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // The extras bundle is dropped, so only the provider name and status reach the callback.
        AbstractLocationListener onStatusChanged = this.provider.locationCallback;
        if (onStatusChanged != null) {
            onStatusChanged.onStatusChanged(provider, status);
        }
    }
}

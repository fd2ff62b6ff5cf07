/*
 * Manages one provider's location updates through SceneHolder. updateLocationRequests merges the
 * minimum time and distance of all registered listeners into one LocationParams. It then
 * subscribes that with addLocationListener for "gps" or requestPassiveUpdates otherwise. A gps
 * manager can also run a LocationModeListener and a GnssLoseRetryTask built from CloudConfig,
 * attaching them once started and detaching them when the last listener leaves. Each listener
 * receives fixes through its own LocationCallbackDispatcher.
 */
package location;

import app.storage.LocationParams;
import app.media.worker.LooperHolder;

import logging.Logger;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.sensor.SceneHolder;
import app.sensor.LocationDimHolder;

import base.DispatcherBase;
import base.LocationManagerBase;

import state.SystemStateProvider;
import app.location2.AbstractLocationListener;

import config.CloudConfig;

import java.util.LinkedHashSet;

import command.CommandConfig;

public final class ProviderLocationManager extends LocationManagerBase {

    public final String provider;
    public final LocationParams locationListener;

    /**
     * Long.MAX_VALUE and Double.MAX_VALUE mean no active request; both are reset to these when
     * subscribing fails or the last listener leaves.
     */
    public long minTime = Long.MAX_VALUE;
    public double minDistance = Double.MAX_VALUE;

    /**
     * Read from LocationDimHolder after each successful subscribe; while true, every update call
     * resubscribes.
     */
    public boolean locationDim;

    public GnssLoseRetryTask gpsLoseRetry;
    public LocationModeListener modeChangeListener;
    public String logTag = "locmgr";
    public final StringBuffer logBuffer = new StringBuffer();

    public ProviderLocationManager(String provider) {
        this.locationListener = new LocationParams(this);
        this.provider = provider;

        // Provider "gps" gives the tag "gpslocmgr".
        logTag = provider.concat("locmgr");

        // Only a gps manager gets helpers: the mode listener needs the gnssReset flag, the retry
        // task a positive gllt interval. If reading the config throws, the helper stays null, and
        // each later use checks for null.
        if ("gps".equals(provider)) {
            try {
                if (CloudConfig.store.getBoolean("gnssReset", false)) {
                    modeChangeListener = new LocationModeListener(this);
                }

                long retryInterval = CloudConfig.store.getLong(0, "gllt");
                if (retryInterval > 0) {
                    gpsLoseRetry = new GnssLoseRetryTask(this, retryInterval);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final DispatcherBase createDispatcher(Object listener,
                                                 LooperHolder dispatcher) {
        return new LocationCallbackDispatcher((AbstractLocationListener) listener, dispatcher);
    }

    @Override
    public synchronized void updateLocationRequests() {
        logRequestInfo();

        if (getListenerCount() > 0) {
            // Resubscribe if not yet started or if the dim state was on at the last subscribe; a
            // changed merged request forces it too.
            boolean shouldUpdate = !started || locationDim;

            // Merge the requests of all listeners into the tightest one
            long mt = Long.MAX_VALUE;
            double md = Double.MAX_VALUE;
            boolean filterMock = false;

            // Listeners asking for (1000 ms, 10) and (5000 ms, 2) merge to (1000 ms, 2), and mock
            // filtering is on if any listener asks for it.
            for (AbstractLocationListener l :
                    (LinkedHashSet<AbstractLocationListener>) getListeners()) {
                mt = Math.min(mt, l.getMinTime());
                md = Math.min(md, l.getMinDistance());
                filterMock |= l.isFilterMock();
            }

            if (minTime != mt || minDistance != md) {
                minTime = mt;
                minDistance = md;
                shouldUpdate = true;
            }

            locationListener.setFilterMock(filterMock);
            locationListener.setMinDistance(minDistance);
            locationListener.setMinTime(minTime);

            if (shouldUpdate) {
                // The old subscription is removed first so the same LocationParams isn't
                // subscribed twice.
                if (started) {
                    if ("gps".equals(provider)) {
                        SceneHolder.INSTANCE.removeLocationListener(locationListener);
                    } else {
                        SceneHolder.INSTANCE.removePassiveUpdates(locationListener);
                    }
                }

                started = "gps".equals(provider)
                        ? SceneHolder.INSTANCE.addLocationListener(
                        locationListener, r0_2.j)
                        : SceneHolder.INSTANCE.requestPassiveUpdates(
                        locationListener, r0_2.j);

                // Seeding the flag from current scene availability lets a change made while
                // unavailable be acted on once the scene returns.
                if (modeChangeListener != null && started && !modeChangeListener.registered) {
                    modeChangeListener.modeChangePending =
                            !SceneHolder.INSTANCE.isAvailable();

                    ((SystemStateProvider) r0_2.d.c()).registerStateCallback(
                            modeChangeListener, r0_2.j);
                    modeChangeListener.registered = true;
                }

                if (gpsLoseRetry != null && started) {
                    CommandConfig.listeners.add(gpsLoseRetry);
                }

                // A failed subscribe leaves started false, so the next call tries again from the
                // idle values.
                if (!started) {
                    minTime = Long.MAX_VALUE;
                    minDistance = Double.MAX_VALUE;
                } else {
                    locationDim = LocationDimHolder.INSTANCE.isLocationDim();
                }
            }

        } else if (getListenerCount() == 0 && started) {
            // The last listener is gone, so the subscription and both helpers are undone.
            started = false;
            minTime = Long.MAX_VALUE;
            minDistance = Double.MAX_VALUE;

            if ("gps".equals(provider)) {
                SceneHolder.INSTANCE.removeLocationListener(locationListener);
            } else {
                SceneHolder.INSTANCE.removePassiveUpdates(locationListener);
            }

            if (modeChangeListener != null && modeChangeListener.registered) {
                modeChangeListener.modeChangePending = false;

                ((SystemStateProvider) r0_2.d.c())
                        .unregisterStateCallback(modeChangeListener);
                modeChangeListener.registered = false;
            }

            if (gpsLoseRetry != null) {
                CommandConfig.listeners.remove(gpsLoseRetry);
            }
        }

        SceneHolder.INSTANCE.stopAll();
    }

    /**
     * Releases the scene only for a started gps manager whose scene is available; otherwise it
     * does nothing.
     */
    public final void releaseGpsIfIdle() {
        if (started) {
            SceneHolder scene = SceneHolder.INSTANCE;
            if (scene.isAvailable() && "gps".equals(provider)) {
                scene.release();
            }
        }
    }

    public final void logRequestInfo() {
        try {
            // The buffer is a shared instance field, so it is cleared before each message is
            // built.
            logBuffer.setLength(0);
            logBuffer.append(provider).append(" req info ")
                    .append(minTime).append(",")
                    .append(minDistance).append(",")
                    .append(started).append(",")
                    .append(getListenerCount()).append("[");

            for (AbstractLocationListener l :
                    (LinkedHashSet<AbstractLocationListener>) getListeners()) {
                // Null listeners are skipped, and any exception while building the message is
                // swallowed, so logging can't interrupt updateLocationRequests.
                if (l == null) continue;
                logBuffer.append(l.getName()).append(",")
                        .append(l.toString()).append(",")
                        .append(l.getMinTime()).append(",")
                        .append(l.getMinDistance()).append(",")
                        .append(l.isFilterMock()).append("*");
            }
            logBuffer.append("]");
            Logger.log(logTag, logBuffer.toString());
        } catch (Exception ignored) {
        }
    }
}

/*
 * Front for a NetworkLocator held in the volatile service field; while that is null, requests are
 * dropped and no location is returned. sendRequest and removeRequest update the locator's request
 * set and then post a message with the new minimum interval to the worker handler, under the
 * locator's read lock. Additions use what 2 with arg2 flagging trigger, and removals use what 4.
 * Both also reset or mark the shared StartTimes.instance.
 */
package app.storage;

import android.os.Message;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.engine.TaggedHolder;
import logging.Logger;
import app.logging.StartTimes;
import app.media.worker.LooperHolder;
import app.media.worker.WorkHandler;
import app.location.cached.CachedAmapLocation;
import app.sensor.LocationDimHolder;
import media.settings.PeriodicTask;

public final class NetworkLocationClient {

    public volatile Object service;

    /**
     * null is returned when there is no service or no location, and also when
     * System.currentTimeMillis() exceeds lastLocation.d by more than 5000.
     */
    public CachedAmapLocation getLastLocation() {
        if (this.service != null) {
            NetworkLocator locator = (NetworkLocator) this.service;
            if (locator.lastLocation != null
                    && System.currentTimeMillis() - locator.lastLocation.d > 5000L) {
                return null;
            }
            return locator.lastLocation;
        }
        return null;
    }

    public void removeRequest(PeriodicTask request) {
        // The start times are cleared and enabled is set before the null check, so this happens
        // even when no service is attached.
        StartTimes injector = StartTimes.instance;
        try {
            injector.startTimes.clear();
        } catch (Exception ignored) {}
        injector.enabled = true;
        NetworkLocator underlying = (NetworkLocator) this.service;
        Logger.info("nlclient", "remove:" + underlying);
        if (underlying == null) return;
        Logger.info("nlsche", "remove");
        underlying.removeRequest(request);
        underlying.lock.readLock().lock();
        try {
            if (underlying.handler != null && underlying.worker != null) {
                // The interval is computed after the request is removed, so the worker receives
                // the minimum over the requests that remain.
                int interval = underlying.getMinInterval();
                TaggedHolder holder = underlying.handler;
                LooperHolder looper = (LooperHolder) holder.extra;
                // Only post while the worker looper is still running.
                if (looper != null && !looper.quitting) {
                    Message message = Message.obtain();
                    message.what = 4;
                    message.arg1 = interval;
                    message.arg2 = 0;
                    ((WorkHandler) holder.value).sendMessage(message);
                }
            }
        } finally {
            underlying.lock.readLock().unlock();
        }
    }

    public void sendRequest(PeriodicTask request, boolean trigger, LooperHolder storage) {
        NetworkLocator underlying = (NetworkLocator) this.service;
        StartTimes injector = StartTimes.instance;
        injector.markStart("ncr");
        // While recording is enabled and the dim state is not ready, the recorded start times are
        // cleared, including the ncr mark just made.
        if (injector.enabled) {
            r0_2.d.c();
            if (!LocationDimHolder.INSTANCE.isDimReady()) {
                try {
                    injector.startTimes.clear();
                } catch (Exception ignored) {}
                injector.enabled = true;
            }
        }
        Logger.info("nlclient", "request:" + request.intervalMs + " " + trigger);
        if (underlying == null) return;
        underlying.addRequest(request, storage);
        request.lastRunMs = 0L;
        // Unlike removeRequest, the interval is read before the lock is taken and only the
        // handler, not the worker, is checked before posting.
        int interval = underlying.getMinInterval();
        underlying.lock.readLock().lock();
        try {
            if (underlying.handler != null) {
                TaggedHolder holder = underlying.handler;
                LooperHolder looper = (LooperHolder) holder.extra;
                if (looper != null && !looper.quitting) {
                    Message message = Message.obtain();
                    message.what = 2;
                    message.arg1 = interval;
                    message.arg2 = trigger ? 1 : 0;
                    ((WorkHandler) holder.value).sendMessage(message);
                }
            }
        } finally {
            underlying.lock.readLock().unlock();
        }
    }
}

/*
 * Routes a CachedAmapLocation result to one of six targets, chosen by the constructor used; each
 * constructor also passes a different value to PeriodicTask (1, 2, 8, 32, 64 or 256). Kind 0 sends
 * stats and forwards the fix to a LocationCallback, and kind 1 forwards it to the SharedInstance
 * listener and adapts a GnssLocationProvider's fence timeout. Kind 2 stores the fix in a
 * LockHolder, and kind 3 filters jumpy network fixes in NetworkRequestManager's FixState, then
 * caches, publishes and updates indoor state. Kind 4 updates a LocationSource holder and posts a
 * request; any other kind records the fix in a LocationRecord.
 */
package app.gnss3;

import android.os.SystemClock;

import app.engine.RequestOp;
import app.engine.TaggedHolder;

import app.galretec.util.ApsLocator;

import location.cache.LocationCache;

import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import gnss.location.GnssLocationProvider;

import app.executor.StringUtils;

import command.CommandConfig;

import indoor.IndoorDetector;

import collect.LockHolder;

import logging.Logger;

import media.settings.PeriodicTask;

import app.location.cached.CachedAmapLocation;

import request.NetworkRequestManager;

import tracker.LocationHolder;
import tracker.LocationRecord;
import tracker.LocationSource;
import tracker.TrackerState;

public final class LocationResultHandler extends PeriodicTask {
    /**
     * Selects the branch in execute; set only by the constructors, to a value from 0 to 5.
     */
    public final int kind;
    public final Object target;

    public LocationResultHandler(LockHolder lockHolder) {
        super(256);
        this.kind = 2;
        this.target = lockHolder;
    }

    public LocationResultHandler(LocationCallback iodDiscern) {
        super(32);
        this.kind = 0;
        this.target = iodDiscern;
    }

    public LocationResultHandler(GnssLocationProvider gnssLocationProvider) {
        super(2);
        this.kind = 1;
        this.target = gnssLocationProvider;
    }

    public LocationResultHandler(NetworkRequestManager sdkLocationStrategy) {
        super(1);
        this.kind = 3;
        this.target = sdkLocationStrategy;
    }

    public LocationResultHandler(LocationSource locationSource) {
        super(64);
        this.kind = 4;
        this.target = locationSource;
    }

    public LocationResultHandler(LocationRecord locationTracker) {
        super(8);
        this.kind = 5;
        this.target = locationTracker;
    }

    @Override
    public final void execute(CachedAmapLocation aMap) {
        switch (this.kind) {
            case 0:
                if (aMap != null) {
                    ApsLocator.sendStatsEvent(100824);
                    // A j() value of 1 adds a second stats event on top of the general one.
                    if (aMap.j() == 1) {
                        ApsLocator.sendStatsEvent(100825);
                    }
                }
                ((LocationCallback) this.target).onLocation(aMap, false);
                return;
            case 1: {
                GnssLocationProvider provider = (GnssLocationProvider) this.target;
                // When set, the shared listener must be a LocationCallback; it gets every fix,
                // null included, with fromProvider true.
                SharedInstance sharedInstance = SharedInstance.getInstance();
                Object listener = sharedInstance.listener;
                if (listener != null) {
                    ((LocationCallback) listener).onLocation(aMap, true);
                }
                AmapLocation oldLoc = CommandConfig.currentLocation;
                // Example: with networkMinDistance 50, a 60 m move since the command location sets
                // fenceTimeoutMs to networkIntervalMs and keeps 60 as lastFenceDistance; a 20 m
                // move uses cacheTimeoutMs and resets the distance to 0.
                if (oldLoc != null && aMap != null) {
                    provider.lastFenceDistance = (int) StringUtils.distance(oldLoc.f, oldLoc.g, aMap.f, aMap.g);
                    if (provider.lastFenceDistance >= provider.networkMinDistance) {
                        provider.fenceTimeoutMs = provider.networkIntervalMs;
                    } else {
                        provider.fenceTimeoutMs = provider.cacheTimeoutMs;
                        provider.lastFenceDistance = 0;
                    }
                }
                return;
            }
            case 2:
                if (aMap != null) {
                    ((LockHolder) this.target).lastNetworkLocation = aMap;
                    ApsLocator.logBytesToSink(102138, aMap.Y.getBytes());
                }
                return;
            case 3: {
                CachedAmapLocation out = aMap;
                String describe = StringUtils.describe(aMap);
                // Null fixes, or fixes failing m(), are counted and logged, then dropped without
                // publishing.
                if (aMap == null || !aMap.m()) {
                    ApsLocator.sendStatsEvent(112);
                    Logger.debug("netloc", "receive wrong net loc:" + describe);
                } else {
                    NetworkRequestManager sdkLocationStrategy = (NetworkRequestManager) this.target;
                    // With useFilter false the fix goes through the filter below; with it true,
                    // the stored location is replaced only when one already exists.
                    if (!sdkLocationStrategy.useFilter) {
                        // Kept to tell afterwards whether the filter swapped in the previous fix,
                        // which has a different d.
                        long locationTime = aMap.d;
                        FixState fixState = sdkLocationStrategy.fixState;
                        // Filters jumpy network fixes; when the previous fix is kept, count holds the reason code
                        synchronized (fixState) {
                            // When not pending, the state is untouched: out stays the incoming
                            // fix, and count keeps its last value.
                            if (fixState.pending) {
                                // -1 means the fix was not rejected; branches that keep the
                                // previous fix overwrite this with a code from 1 to 5.
                                fixState.count = -1;
                                // The first call after arming only records fixTime; the fix passes
                                // through unchanged and is not stored.
                                if (fixState.fixTime == 0L) {
                                    r0_2.f.getClass();
                                    fixState.fixTime = SystemClock.elapsedRealtime();
                                } else {
                                    filter:
                                    {
                                        // Without a previous fix, accept nothing during the first 10 seconds
                                        if (fixState.location == null) {
                                            r0_2.f.getClass();
                                            if (SystemClock.elapsedRealtime() - fixState.fixTime < 10000L) {
                                                // Breaking out leaves out as the incoming fix, so it
                                                // is still published, but it is not stored as
                                                // fixState.location.
                                                break filter;
                                            }
                                        }
                                        CachedAmapLocation last = fixState.location;
                                        // The fixes are compared only when both the stored and the
                                        // new one pass AmapLocation.h; otherwise the new fix is
                                        // stored directly.
                                        if (last != null && AmapLocation.h(last) && AmapLocation.h(aMap)) {
                                            // A fix with the same d as the stored one and a k
                                            // below 300 is neither stored nor replaced; out stays
                                            // the incoming fix.
                                            if (aMap.d != fixState.location.d || !(aMap.k < 300.0F)) {
                                                if (aMap.a.equals("gps")) {
                                                    r0_2.f.getClass();
                                                    fixState.updateTime = SystemClock.elapsedRealtime();
                                                    fixState.location = aMap;
                                                } else if (aMap.R != fixState.location.R) {
                                                    r0_2.f.getClass();
                                                    fixState.updateTime = SystemClock.elapsedRealtime();
                                                    fixState.location = aMap;
                                                } else if (StringUtils.isEmpty(aMap.o) || aMap.o.equals(fixState.location.o)) {
                                                    double distance = fixState.location.a(aMap);
                                                    float oldAccuracy = fixState.location.k;
                                                    float newAccuracy = aMap.k;
                                                    float accuracyChange = newAccuracy - oldAccuracy;
                                                    r0_2.f.getClass();
                                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                                    long sinceAccept = elapsedRealtime - fixState.updateTime;
                                                    // Low-accuracy case: accuracy fell from 100 or
                                                    // better to 300 or worse, or has stayed at 300 or
                                                    // worse.
                                                    if (oldAccuracy <= 100.0F && newAccuracy >= 300.0F || oldAccuracy >= 300.0F && newAccuracy >= 300.0F) {
                                                        long lowSince = fixState.checkTime;
                                                        // checkTime marks when low accuracy began; once it
                                                        // has lasted over 30 s, the new fix is taken and the
                                                        // mark cleared.
                                                        if (lowSince == 0L) {
                                                            Logger.debug("locfilter",
                                                                    "acc become low or continue low" + fixState.location.u()
                                                                    + ",new:" + aMap.u());
                                                            fixState.checkTime = elapsedRealtime;
                                                        } else if (elapsedRealtime - lowSince > 30000L) {
                                                            Logger.debug("locfilter", "delay report new loc" + aMap.u());
                                                            fixState.updateTime = elapsedRealtime;
                                                            fixState.location = aMap;
                                                            fixState.checkTime = 0L;
                                                            break filter;
                                                        }
                                                        // Otherwise the low-accuracy fix is taken only 30 s
                                                        // after the last acceptance; for example, 12 s after
                                                        // it, count becomes 1 and the old fix is kept.
                                                        if (sinceAccept >= 30000L) {
                                                            fixState.updateTime = elapsedRealtime;
                                                            fixState.location = aMap;
                                                            fixState.checkTime = 0L;
                                                        } else {
                                                            Logger.debug("locfilter", "time invaild:" + sinceAccept);
                                                            fixState.count = 1;
                                                        }
                                                        // out takes whichever fix is stored after the
                                                        // decision.
                                                        out = fixState.location;
                                                    } else if (newAccuracy < 150.0F && oldAccuracy >= 300.0F) {
                                                        fixState.updateTime = elapsedRealtime;
                                                        fixState.location = aMap;
                                                        fixState.checkTime = 0L;
                                                    } else {
                                                        // Any new accuracy under 300 ends a low-accuracy
                                                        // period, so its 30 s timer restarts later.
                                                        if (newAccuracy < 300.0F) {
                                                            fixState.checkTime = 0L;
                                                        }
                                                        // Jitter between 0.1 and 10 m keeps the old fix,
                                                        // except when accuracy improved by more than 300 and
                                                        // at least halved. For example, old 500 and new 190
                                                        // give a change of -310 and a ratio of 2.6, so the
                                                        // fix is accepted; old 120 and new 80 keep the old
                                                        // fix with code 2.
                                                        if (distance < 10.0 && distance > 0.1) {
                                                            Logger.debug("locfilter", "little shake:" + distance + "m");
                                                            if (accuracyChange >= -300.0F) {
                                                                fixState.count = 2;
                                                                out = fixState.location;
                                                            } else if (newAccuracy != 0.0F && oldAccuracy / newAccuracy >= 2.0F) {
                                                                fixState.updateTime = elapsedRealtime;
                                                                fixState.location = aMap;
                                                            } else {
                                                                fixState.count = 3;
                                                                out = fixState.location;
                                                            }
                                                        } else if (distance >= 300.0) {
                                                            if (sinceAccept >= 30000L) {
                                                                fixState.updateTime = elapsedRealtime;
                                                                fixState.location = aMap;
                                                            } else {
                                                                Logger.debug("locfilter",
                                                                        "big shake in short time" + distance + ",old:"
                                                                        + fixState.location.u() + ",new:" + aMap.u());
                                                                fixState.count = 4;
                                                                out = fixState.location;
                                                            }
                                                        } else {
                                                            // Speed in km/h from metres and elapsed seconds
                                                            int speed;
                                                            if (sinceAccept > 0L) {
                                                                // Very short elapsed times give large speeds
                                                                // (rejected), or 0 for zero distance. 100 m over
                                                                // 5000 ms gives 72 (accepted); 100 m over 2500 ms
                                                                // gives 144 (code 5).
                                                                speed = (int) (distance * 3.6 / (sinceAccept / 1000.0));
                                                            } else {
                                                                // Zero or negative elapsed time counts as too fast,
                                                                // so the fix is rejected.
                                                                speed = Integer.MAX_VALUE;
                                                            }
                                                            // The cutoff is 130 km/h; 130 or more keeps the old
                                                            // fix.
                                                            if (speed < 130) {
                                                                fixState.updateTime = elapsedRealtime;
                                                                fixState.location = aMap;
                                                            } else {
                                                                Logger.debug("locfilter",
                                                                        "fast move speed:" + speed + ",dt:" + sinceAccept
                                                                        + ",old:" + fixState.location.u() + ",new:" + aMap.u());
                                                                fixState.count = 5;
                                                                out = fixState.location;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    r0_2.f.getClass();
                                                    fixState.updateTime = SystemClock.elapsedRealtime();
                                                    fixState.location = aMap;
                                                }
                                            }
                                        } else {
                                            r0_2.f.getClass();
                                            fixState.updateTime = SystemClock.elapsedRealtime();
                                            fixState.location = aMap;
                                        }
                                    }
                                }
                            }
                        }
                        // count is read under the same lock that the filter writes it under.
                        FixState currentState = sdkLocationStrategy.fixState;
                        int code;
                        synchronized (currentState) {
                            code = currentState.count;
                        }
                        // A different d means the stored fix was swapped in. It is then flagged
                        // through X and Z and counted, and it is uploaded only when the code
                        // differs from the previous result's, so repeated identical rejections
                        // upload once.
                        if (out != null && out.d != locationTime) {
                            out.X = true;
                            out.Z = true;
                            ApsLocator.sendStatsEvent(100231);
                            Logger.debug("netloc", "net loc filter shake:" + describe);
                            if (code != sdkLocationStrategy.lastFlag) {
                                ApsLocator.forwardToUploadLog(110113, new StringBuffer("code:").append(code).append("|").append(describe).append("|").append(StringUtils.describe(out)).toString().getBytes());
                            }
                        }
                        // Updated for every filtered fix, accepts (-1) included, so an accept
                        // between two rejections lets the next rejection upload again.
                        sdkLocationStrategy.lastFlag = code;
                    } else {
                        FixState fixState = sdkLocationStrategy.fixState;
                        synchronized (fixState) {
                            if (fixState.location != null) {
                                fixState.location = aMap;
                            }
                        }
                    }
                    // out is either the incoming fix or the stored previous one; when it is the
                    // stored one, setting r here and X, Z above changes fixState.location itself.
                    LocationCache.getInstance().offerLocation(out);
                    out.r = "amapnl";
                    sdkLocationStrategy.publish(out);
                    // Indoor when B is "-1" and W is "3"; the detector is told only when this
                    // differs from the last value.
                    boolean indoor = "-1".equals(out.B) && "3".equals(out.W);
                    if (indoor != sdkLocationStrategy.indoorFlag) {
                        ((IndoorDetector) sdkLocationStrategy.indoorSource.indoorDetector).indoor = indoor;
                        Logger.debug("SdkLocationStrategy", "updateIndoorStatus:" + indoor);
                        sdkLocationStrategy.indoorFlag = indoor;
                    }
                    // Types 1 to 4 each send their own events, and 2 and 3 both also send 107;
                    // other types send none.
                    int type = out.j();
                    if (type == 1) {
                        ApsLocator.sendStatsEvent(108);
                    } else if (type == 2) {
                        ApsLocator.sendStatsEvent(100042);
                        ApsLocator.sendStatsEvent(107);
                    } else if (type == 3) {
                        ApsLocator.sendStatsEvent(100048);
                        ApsLocator.sendStatsEvent(107);
                    } else if (type == 4) {
                        ApsLocator.sendStatsEvent(100044);
                    }
                }
                return;
            }
            case 4:
                // Only fixes passing m() are handled; the stored object's d is overwritten with
                // the current wall-clock time before posting.
                if (aMap != null && aMap.m()) {
                    LocationSource source = (LocationSource) this.target;
                    LocationHolder holder = source.locator;
                    if (holder != null) {
                        holder.location = aMap;
                        r0_2.f.getClass();
                        aMap.d = System.currentTimeMillis();
                        TrackerState trackerState = holder.trackerState;
                        if (trackerState != null) {
                            TaggedHolder handler = trackerState.handler;
                            if (handler != null) {
                                // RequestOp 21 carries the tracker state and the fix to the
                                // tracker's handler.
                                handler.post(new RequestOp(21, trackerState, aMap, false));
                            }
                        }
                    }
                }
                return;
            default:
                // The timestamp is elapsedRealtime at receipt, not the fix's own time.
                if (aMap != null && aMap.m()) {
                    LocationRecord doubleTracker = (LocationRecord) this.target;
                    doubleTracker.lastLocation = aMap;
                    r0_2.f.getClass();
                    doubleTracker.lastTime = SystemClock.elapsedRealtime();
                }
                return;
        }
    }
}

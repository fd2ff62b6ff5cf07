/*
 * Routes events to an AbstractLocationListener by the code in arg1. Code 1 carries an
 * AmapLocation, 2 a status string with arg2, and 3 and 4 the name of a provider being enabled or
 * disabled. A location is dropped when the listener filters mock fixes and loc.s is positive.
 * Otherwise it is passed through or throttled against the last location and time delivered through
 * this dispatcher.
 */
package location;

import android.os.SystemClock;

import app.location2.AbstractLocationListener;
import app.media.worker.LooperHolder;

import com.amap.location.support.bean.location.AmapLocation;

import base.DispatcherBase;

public final class LocationCallbackDispatcher extends DispatcherBase {

    /**
     * Set only by the throttled branch, so listeners delivered without throttling leave both
     * fields untouched.
     */
    public long lastUpdateTime;
    public AmapLocation lastLocation;

    public LocationCallbackDispatcher(Object listener,
                                                 LooperHolder dispatcher) {
        super(listener, dispatcher);
    }

    @Override
    public void dispatchEvent(Object event, int arg1,
                              int arg2, int arg3) {
        switch (arg1) {
            case 1:
                if (event != null) {
                    AmapLocation loc = (AmapLocation) event;
                    if (!((AbstractLocationListener) listener).isFilterMock() || loc.s <= 0) {
                        // A listener asking for at most 1000 ms and a distance of 1.0 gets every
                        // location unthrottled.
                        if (((AbstractLocationListener) listener).getMinTime() <= 1000L
                                && ((AbstractLocationListener) listener).getMinDistance() <= 1.0) {
                            ((AbstractLocationListener) listener).onLocationChanged(loc);
                        } else {
                            // Throttle delivery by the listener's distance and time limits
                            long time = SystemClock.elapsedRealtime();
                            // Either limit passes the fix: with minTime 5000 and the last delivery
                            // 6000 ms ago, it is delivered even if loc.a(lastLocation) is below
                            // the distance limit. On the first event lastLocation is still null.
                            if (loc.a(lastLocation) > ((AbstractLocationListener) listener).getMinDistance()
                                    || time - lastUpdateTime > ((AbstractLocationListener) listener).getMinTime()) {
                                lastUpdateTime = SystemClock.elapsedRealtime();
                                lastLocation = loc;
                                ((AbstractLocationListener) listener).onLocationChanged(loc);
                            }
                        }
                    }
                }
                break;
            case 2:
                ((AbstractLocationListener) listener).onStatusChanged((String) event, arg2);
                break;
            case 3:
                ((AbstractLocationListener) listener).onProviderEnabled((String) event);
                break;
            case 4:
                ((AbstractLocationListener) listener).onProviderDisabled((String) event);
                break;
        }
    }
}

// Stand-in for a piece of the closed AMap location SDK (its signal collection's GPS listener),
// which no registry here serves. It lives beside the code because it names the engine's classes.
package app.listeners;

import app.engine.TaggedHolder;
import app.location2.AbstractLocationListener;
import app.signal.SignalWrapper;
import com.amap.location.support.bean.location.AmapLocation;

/**
 * The GPS listener of a signal collection: each fix (mock fixes are filtered by the request)
 * queues the wrapper's refresh task once on its looper; provider changes need nothing here.
 */
public final class FilteredLocationListener extends AbstractLocationListener {
    public final SignalWrapper wrapper;

    public FilteredLocationListener(SignalWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onLocationChanged(AmapLocation location) {
        TaggedHolder holder = wrapper.handlerHolder;
        if (holder != null) {
            holder.removeCallbacks(wrapper.backgroundTask);
            holder.post(wrapper.backgroundTask);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

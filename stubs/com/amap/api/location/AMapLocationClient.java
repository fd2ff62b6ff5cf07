// Stand-in for the AMap location SDK's public client (com.amap.api.location), which no registry here
// serves. The AMap location engine is not part of the stand-in: a started client locates nothing, so
// its listener hears no fix until the client is handed one (deliver), and the request it serves runs
// into its deadline.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    public final Context context;
    private volatile AMapLocationListener listener;
    private volatile boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
    }

    public void stopLocation() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** Hands a fix to the listener while the client is started. */
    public void deliver(AMapLocation location) {
        AMapLocationListener target = listener;
        if (started && target != null) {
            target.onLocationChanged(location);
        }
    }
}

// Stand-in for the AMap location SDK's public listener (com.amap.api.location), which no registry
// here serves.
package com.amap.api.location;

/** Receives each fix a client locates. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}

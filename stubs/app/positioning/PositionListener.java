// Stand-in for a piece of the closed AMap location SDK (its position callback), which no registry here serves.
package app.positioning;

import com.amap.location.support.bean.location.AmapLocation;

/** Takes a fix with its result code; the fix is null when there is none. */
public interface PositionListener {
    void onLocation(int code, AmapLocation location);
}

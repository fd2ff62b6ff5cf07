// Stand-in for a piece of the closed AMap location SDK (the index of algorithm fences), which no
// registry here serves.
package geo;

import fence.RequestEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The algorithm fences known so far. locate gives 2 inside a fence that has data, 3 inside one
 * without, and 0 outside all; currentFence is the fence found.
 */
public final class FenceIndex {
    public final List<RequestEntry> fences = new ArrayList<>();
    public Object currentFence;

    public synchronized int locate(double latitude, double longitude) {
        for (RequestEntry fence : fences) {
            if (fence.contains(latitude, longitude)) {
                currentFence = fence;
                return fence.hasData ? 2 : 3;
            }
        }
        currentFence = null;
        return 0;
    }
}
